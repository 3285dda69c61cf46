/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a control bar, per-track context actions (track info, ringtone, notification or alarm
 * sound, share, cache operations) and shuffle and repeat settings stored in shared preferences.
 * onCreate either builds the playlist directly from resource arrays or asks the
 * Audio272858_PlaylistManager service to load or expand it. That service answers with local
 * broadcasts that PlaylistManagerReceiver turns into the playlist field. onStart binds the
 * playback service and registers the local receivers, and onStop saves, unbinds and unregisters
 * them. The playlist, audioService, statusText and the trackInfo fields are shared by all these
 * paths, and the trackInfo fields survive recreation through the saved-instance bundle that
 * onCreate reads back.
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
 * Handles clicks on the transport and indicator buttons itself and receives row clicks and row
 * context-menu creation from PlaylistAdapter, so all playback commands go through this class.
 */
public class Audio272858 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set once in the static block when the class loads and never read in this class.
     */
    private static boolean initialized;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" key.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker;

    static {
        reachabilityChecker = new MivorioActivity.ParentChecker();
        initialized = true;
    }

    /**
     * Created in onCreate; savePlaybackPosition reads the first fully visible row from it, and
     * refreshPlaylistView scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private int toolbarColor;
    /**
     * Obtained in onCreate, before onStart registers receivers with it and onStop unregisters
     * them; both rely on it being non-null.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Nothing in this class assigns it, but onStop cancels it (with interruption) when it is set.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the resource arrays say the playlist has to be expanded by the playlist manager;
     * in that case the playlist is loaded from and saved to a JSON file instead of being built in
     * memory.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started as soon as both the service and the playlist are available;
     * each path that consumes it clears it.
     */
    private boolean autoPlayPending;
    /**
     * Held only while the options menu exists and shows the refresh item; startRefreshAnimation
     * and stopRefreshAnimation replace its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from the bundle
     * and set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Means the spinner was requested while refreshMenuItem did not exist yet; onCreateOptionsMenu
     * starts it once the item is inflated, and startRefreshAnimation clears it once the spinner is
     * attached.
     */
    private boolean refreshAnimating;
    /**
     * Set only by onServiceConnected, while serviceStartRequested is set when bindService is
     * called; onStart skips binding if either is set, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the share action flag only affects the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Toggled on each blinker tick, so the elapsed-time text alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * The last text passed to setTrackTitle; code compares it with the no_track string to decide
     * whether a new title may overwrite it, and it is saved in and restored from the bundle.
     */
    private String statusText;
    /**
     * Connection for AudioService. On connect it reconciles this activity's playlist with the
     * service's one and consumes any pending auto-play request.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, and the activity calls that
            // object directly from then on.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Brings the seek bar, times, title and play/pause buttons in line with the service
            // before anything else is decided.
            refreshPlaybackUi();
            // If the service is paused on this playlist, the elapsed time starts blinking right
            // away rather than waiting for the next state broadcast.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciliation: a non-empty service playlist equal to ours replaces our instance so
            // the current index and state come from the service; an empty or absent one receives
            // ours; a non-empty but different one is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Playback started from here begins at the start of the track and does not
                        // resume a saved position.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // The intent's "AutoPlayTrack" index is played only if the service is stopped, or
                // paused on another playlist, so a track already running here is not restarted.
                // The request is cleared after this single attempt whether or not it played.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicator icons are redrawn from the stored preferences, since the service may
            // have changed modes while unbound.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old service object until
            // onDestroy drops it.
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service; on connect it points the service at "audio_cache.dat" and
     * preloads this activity's own cache file.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio272858_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The loader reference is dropped together with the cache connection.
            playbackHelper = null;
        }
    };
    /**
     * Runs while playback is paused; stopBlinking stops it and forces the elapsed-time text back
     * to visible so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily by setCurrentTimeText, so ticks before the first time
            // update do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * True while the track-info dialog (id 2) is, or should be, on screen; both of its close paths
     * clear it, and onCreate uses the restored value to choose a zero max age for the playlist
     * load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * These strings are the contents of the track-info dialog. showTrackInfo or InfoResultListener
     * fill them, onPrepareDialog renders them, and the bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description; captured in onSaveInstanceState and reapplied
     * in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched; non-null while the progress dialog (id 3) is shown,
     * and saved under "GettingTrackInfo" so onCreate can treat a pending fetch as a dialog that
     * was showing.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by every result path.
     */
    InfoTask metadataTask;
    /**
     * URI of the live stream whose metadata fetch last returned nothing; isNewHtml compares
     * against it to skip refetching. Declared volatile so a write made in a listener is seen by
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    private PlaylistLoader playbackHelper;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int themeColor = -1;
    /**
     * Pending ringtone request kept across the permission dialog and the system settings screen;
     * -1 means none, and every outcome resets both fields.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so quick successive shuffle and repeat taps replace the message instead
     * of queueing several.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColor; the primary color tints play, pause, prev, next and texts,
     * and the secondary color tints inactive indicators.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * Created with the looper of the thread that builds the activity; metadata callbacks post
     * their UI work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Index from the launching intent that should start playing; -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev341420.app748147.R.string.Audio272858_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev341420.app748147.R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the fixed "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Binds the playback service once per start cycle, registers each local receiver if it is not
     * registered yet, then refreshes the playback controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start, so a change made elsewhere applies the next
        // time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind twice.
            serviceStartRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playbackConnection, 1);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so one registration exists per start cycle.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        // The playlist manager reports LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR;
        // PlaylistManagerReceiver reacts to each one.
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272858.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev341420.app748147.Audio272858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev341420.app748147.Audio272858.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev341420.app748147.Audio272858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev341420.app748147.Audio272858.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Without a connected service this shows the disabled no-track state until
        // onServiceConnected refreshes again.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the fetch, dialog, spinner and title state under fixed keys that onCreate reads back;
     * onRestoreInstanceState adds nothing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null item is stored; onCreate treats a restored item as a track-info dialog
        // that was showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key "LastBad7Html" must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it shows, and otherwise the
        // last captured value is not written.
        if (showingTrackInfo && trackInfoView != null) {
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
        // The pending-spinner flag travels under "StartProgressWhenActionReady", so a spinner that
        // could not yet be attached to a menu item survives recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Tears down everything onStart set up and drops cached views, so the next start looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back to its file unless the manager is already saving
        // it, so two writes do not overlap.
        if (playlistExpandable && !Audio272858_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only a bind request is outstanding, and resets both flags so onStart
        // binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (blinker != null) {
            blinker.stop();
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
        // Nulling these views forces setTrackTitle and refreshPlaybackUi to look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stores the list scroll position, playback state and current index so refreshPlaylistView can
     * restore the scroll position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * The fetch is cancelled with interruption allowed and the references are dropped before the
     * base class runs.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keeps the share item pinned with its icon, or removes it when sharing is disabled. Keeps the
     * refresh item only when a refresh action is needed and starts a spinner whose start was
     * deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev341420.app748147.R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem sharePanelItem = menu.findItem(R.id.share);
            if (sharePanelItem != null) {
                sharePanelItem.setShowAsAction(2);
                if (sharePanelItem != null) {
                    sharePanelItem.setShowAsAction(2);
                    sharePanelItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Capturing the item here lets startRefreshAnimation attach the spinner; without the
            // item the spinner request stays pending.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and false as extra arguments.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries of the shuffle and repeat submenus from the stored preferences each
     * time the menu is shown. Example: a stored REPEAT_MODE of ONE_TRACK checks
     * repeat_mode_single; any stored value other than ALL_TRACKS or ONE_TRACK checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                int checkedItemId =
                        loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                                                             : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                int checkedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = submenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu commands locally and passes everything it does not mark as handled to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        String message;
        switch (itemId) {
            case R.id.stop:
                // Stopping is sent as a service intent using the action the bound service reports;
                // without a bound service nothing is sent.
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt by the manager, so
                // refreshPlaylistView can restore it when the EXPANDED broadcast arrives.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so after changing the mode the result comes
            // from the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes are applied only when a local playlist exists.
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
            // Builds the share text. When the service has a track, this is listening_to with the
            // now-playing title (ignoring the no_track placeholder) followed by a space and the
            // URI for a remote item. Otherwise it is describeItem of the playlist's current item,
            // and as a last fallback listening_to with the app name. Example: title "Song" and a
            // remote item give the formatted "Song" plus a space plus that item's URI.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = describeItem(item2);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }
                // Sent as a plain-text ACTION_SEND, leaving the choice of target app to the
                // system.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        boolean superResult = super.onOptionsItemSelected(item);
        if (superResult) {
            return true;
        }
        return false;
    }

    /**
     * For an expandable playlist, refreshes ads and re-syncs the playlist from the manager's last
     * status: EXPANDED triggers a new expansion, and SAVED reloads the file if it is at most
     * 24*60*60*1000 = 86,400,000 ms (one day) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus ps = Audio272858_PlaylistManager.readStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Records that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A toolbar color of -1 leaves the control bar background unchanged; the icon color is passed
     * on either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(iconColor);
    }

    /**
     * Resolves the two icon colors and tints the controls. An icon color of -1 means "take it from
     * the toolbar theme". The primary color goes to transport buttons and texts, and the secondary
     * one (derived from the primary through the theme, or equal to it when no theme is found) goes
     * to the shuffle and repeat indicators. updateShuffleIcon and updateRepeatIcon later retint
     * those two according to the mode.
     */
    private void applyToolbarColor(int iconColor) {
        if (iconColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this,
                    com.mivorio.dev341420.app748147.R.attr.toolbar_theme);
            // With no toolbar_theme attribute and an icon color of -1, primaryIconColor keeps its
            // previous value.
            if (themeId != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryIconColor = iconColor;
            }
        } else {
            primaryIconColor = iconColor;
        }
        secondaryIconColor = primaryIconColor;
        int themeId = ThemeUtils.getAttrResourceId(this,
                com.mivorio.dev341420.app748147.R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId),
                    primaryIconColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the views, restores the saved state, then either builds the playlist in memory or
     * asks the playlist manager for it, depending on whether the resource arrays need expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio272858_activity_title);
        // The control bar is inflated from a ViewStub into R.layout.music_controls. An inflated id
        // of NO_ID keeps the layout's own root id, so later lookups by R.id.music_controls find
        // the inflated layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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
        // Prev, next and both indicators share this activity as click listener; onClick tells them
        // apart by view id.
        ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.next);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        stopButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        stopButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }
        boolean wasShowingTrackInfo = false;
        // Bundle values are read here rather than in onRestoreInstanceState so the playlist branch
        // below can use them.
        if (savedInstanceState != null) {
            wasShowingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as a showing dialog, which makes the playlist
            // load below use a zero max age.
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view before any service state is
            // known.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no "AutoPlayTrack" extra.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the manager is not already loading, the expandable flag is recomputed. An
        // expandable playlist requests the file with a one-day max age (86,400,000 ms), or 0 when
        // the track-info dialog was showing. Otherwise the playlist is built synchronously from
        // the four resource arrays with the stored shuffle and repeat modes.
        if (!Audio272858_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio272858_track_types,
                            R.array.Audio272858_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000;
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.name =
                        "Audio272858/playlist_748147_341420_272858";
                expander = expander.fromResources(this,
                        R.array.Audio272858_track_files,
                        R.array.Audio272858_track_titles,
                        R.array.Audio272858_track_descriptions,
                        R.array.Audio272858_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.loadShuffleMode();
                expander.repeatMode = this.loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is already loading, restored flags are kept; only a fresh start
            // recomputes them, and a running expansion gets its spinner back (deferred until the
            // menu exists).
            if (savedInstanceState == null) {
                needRefreshAction =
                        playlistExpandable =
                                Playlist.isExpandable(this, R.array.Audio272858_track_types,
                                        R.array.Audio272858_track_files);
            }
            if (Audio272858_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdContainer =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdContainer);
        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the icon color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the saved scroll row, then
     * consumes any auto-play request. Auto-play starts only if the service is stopped or is paused
     * on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter listAdapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            com.mivorio.dev341420.app748147.R.layout.audio_list_row_audio272858);
            recyclerView.setAdapter(listAdapter);
        } else {
            PlaylistAdapter listAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // The "listIndex" preference comes from savePlaybackPosition; it is 0 when nothing was
        // saved.
        int listIndexPref = 0;
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            listIndexPref = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndexPref);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist pl = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSameAs(pl);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist pl = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSameAs(pl);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the current track. If the service
     * holds a different playlist (not isSameAs), the method returns and leaves the service alone.
     * If it holds an equal but distinct object, the service's current index is carried over when
     * it still points at the service's current item. Otherwise the current item is looked up in
     * the new playlist, first by item and then by URI. The service's playback state is copied
     * before the hand-over.
     */
    private void applyLocalPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isIdenticalTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service playlist's index 3 holds the item the service is
                    // playing, so index 3 is set on the new playlist. If index 3 held another
                    // item, the new playlist is searched, say finding that item at 5.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem =
                                audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex =
                                        newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playbackState =
                        audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Persists the first fully visible row, plus the playlist's state name and current index when
     * a playlist exists. commit writes synchronously before the activity pauses.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list; it is stored as 0 so
            // restoring scrolls to the top.
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Builds dialog 2 (track info, filled later by onPrepareDialog) and dialog 3 (indeterminate
     * progress while track info is fetched); other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView =
                        inflater.inflate(com.mivorio.dev341420.app748147.R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Both the OK button and cancel clear the flag, so a
                                        // restored bundle does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(
                                            DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one and starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track-info dialog each time it is shown, and starts the metadata fetch each time
     * the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Title falls back to the track_has_no_title string. Artist, album, year, stream
                // statistics and description each hide their heading, divider and text (GONE) when
                // empty, so only present fields take space.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the
                                // ScrollView has laid out the new description.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                Audio272858.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Chooses the fetch by item type. A live stream is queried with StreamInfoTask2
                // unless its URI is the last one that failed, in which case info is shown at once
                // with empty metadata. An asset is read through an asset file descriptor with
                // AssetInfoTask. Anything else is queried by URI with StreamInfoTask.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamMetadataListener metadataListener = new StreamMetadataListener(this, item);
                            StreamInfoTask2 streamTask = new StreamInfoTask2(metadataListener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            StreamMetadata metadata = StreamMetadata.empty();
                            showTrackInfo(item, metadata);
                        }
                    } else {
                        pendingItem = item;
                        InfoResultListener metadataListener = new InfoResultListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            metadataTask = assetTask;
                            try {
                                // Assets sit under the playlist folder when one is set. Example:
                                // folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                String assetName = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    assetName = path + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    AssetFailureAction action = new AssetFailureAction(Audio272858.this, item);
                                    handler.post(action);
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    MissingItemAction action = new MissingItemAction(Audio272858.this);
                    handler.post(action);
                }
                break;
        }
    }

    /**
     * Returns false for a null URI and for the URI whose last fetch failed; any other URI is
     * fetched again.
     */
    private boolean isNewHtml(String cleanHtml) {
        return cleanHtml != null && !cleanHtml.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state, then on the handler removes the progress dialog, composes the dialog
     * strings from the item and the stream metadata, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item,
            final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // StreamMetadata.empty() is compared by reference, so only that shared
                    // instance counts as "no metadata".
                    if (metadata != null && metadata !=
                            StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a song title the title becomes the item title, a blank line, then
                        // the song. Example: "Radio" and "Tune" give "Radio", two line separators,
                        // then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + newline + newline
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The five lines are status, current
                        // and unique listeners, peak, maximum and bitrate, separated by the
                        // platform line separator.
                        shoutcast = getString(
                                metadata.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Moves the local playlist to the index even if nothing can be played yet. When the adapter
     * has an item there and the service is connected, it hands the playlist to the service and
     * sends a play intent with the index. With no connected service, only the index changes.
     */
    private void playTrack(int trackIndex) {
        Playlist pl = playlist;
        if (pl != null) {
            pl.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
                adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view lets refreshPlaybackUi overwrite the title with the
            // new track's text.
            trackTitleView = null;
            // If the service is not yet bound, the play intent is also used to bind, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds a share line. It is the title, then whichever of album, artist and year exist in
     * parentheses, comma separated, then the URI for URL items. Without a title, the URI alone is
     * used. Example: title "Song", album "LP" and artist "Band" give "Song (LP, Band)". A non-empty
     * text is passed through the listening_to format; an empty one gives an empty result.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String pathname = item.uri;
                if (pathname != null && pathname.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Request codes 1, 2 and 3 are the requestType values from setRingtoneWithPermission
     * (ringtone, notification, alarm), so a grant resumes the matching sound type for the stored
     * track index. The pending request is cleared afterwards for every code, including those
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Dispatches control-bar clicks by view id. Play, pause and stop go to the service as intents.
     * Prev and next go to the service only while it holds this playlist, and otherwise move the
     * local cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == com.mivorio.dev341420.app748147.R.id.play) {
                if (audioService != null) {
                    // Play always re-sends this playlist to the service and plays its current
                    // index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev341420.app748147.R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev341420.app748147.R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev341420.app748147.R.id.prev && isServicePlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (id == com.mivorio.dev341420.app748147.R.id.prev) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev341420.app748147.R.id.next && isServicePlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (id == com.mivorio.dev341420.app748147.R.id.next) {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev341420.app748147.R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev341420.app748147.R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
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
     * The group id encodes the action (6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share) and the item id carries the track index, which onContextItemSelected decodes. The
     * ringtone entry is added only on devices that report telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the track index from the item id and the action from the group id. Every recognised
     * group that falls out of the switch returns true even when it did nothing; unknown groups and
     * an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        String title = "";
        String text = "";
        Intent share;
        int errorResId;
        switch (menuItem.getGroupId()) {
            // Download: a bound cache service is called directly, otherwise the cache service is
            // started with a DOWNLOAD intent that does not autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.uri);
                            return true;
                        }
                        Intent intent;
                        intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item2.uri);
                        intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;
            // Download-then-play: a PLAY intent for the service is built with track index,
            // playlist id, manager prefix, optional title and a pending intent that reloads the
            // playlist file. It is wrapped in a PendingIntent handed to the cache service to fire
            // when the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isCacheable()) {
                        if (!item2.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntents with equal intents and the same request code
                            // would be shared.
                            int requestCode = IdGenerator.nextId();
                            title = item2.title;
                            Intent pi = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this,
                                    AudioService.class);
                            pi.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);
                            pi.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                pi.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", playlist.id);
                            }
                            pi.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio272858_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                pi.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio272858_PlaylistManager.createLoadIntent(this,
                                    "Audio272858_playlist.json");
                            pi.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent completionIntent = PendingIntent.getService(this, requestCode, pi, 0);
                            if (completionIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item2.uri, false, true, completionIntent);
                                } else {
                                    Intent intent;
                                    intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI",
                                            item2.uri);
                                    intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT",
                                            completionIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                errorResId = R.string.error_unable_to_start_audio_service;
                                String message = getString(errorResId);
                                Toast.makeText(this, message,
                                        Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                }
                break;
            // Restart: if the track is the current one of the service's playlist it seeks to 0. In
            // either case the stored cache progress for its URI is reset to 0 when the cache
            // service is bound, and the list is redrawn.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            // Pause and stop (16 and 17) act only on the current track of the playlist the service
            // is holding.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean inCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (inCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        share = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(share);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean inCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (inCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        share = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(share);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Delete cache: a direct call when the cache service is bound, otherwise a DELETE
            // intent to start it.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item2.uri);
                            return true;
                        }
                        share = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        share.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item2.uri);
                        startService(share);
                        return true;
                    }
                }
                break;
            // Share text comes from describeItem; an item without title or URI falls back to
            // listening_to with the app name.
            case 4:
                if (shareMenuEnabled) {
                    share = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            text = describeItem(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                            title = getString(errorResId);
                            Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                        title = getString(errorResId);
                        Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                break;
            // Sound actions first need permission to modify system settings on API 23 and later.
            // Without it, the user is sent to the system screen and the request resumes in
            // onActivityResult.
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(3,
                                trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                2,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                2,
                                trackIndex);
                    }
                    return true;
                }
                break;
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(1,
                                trackIndex);
                    }
                    return true;
                }
                break;
            // Setting pendingItem before showDialog(3) is what makes onPrepareDialog start the
            // fetch for this item.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(
                com.mivorio.dev341420.app748147.R.layout.audio_main);
    }

    /**
     * Applies the mode to both playlists, redraws the indicator, persists it under PLAYLIST_MODE
     * and shows an optional toast. The local playlist is reshuffled on SHUFFLE. The service
     * playlist is reshuffled only when there is no local one or its order differs, so a shared
     * instance that was just shuffled is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String str) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentOrSuspended =
                        playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (differentOrSuspended) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Updates service, local playlist and icon, then persists the mode under REPEAT_MODE so
     * loadRepeatMode returns it next time.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Treats a missing TelephonyManager as having telephony; otherwise a phone type other than 0
     * counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult picks it up. Cancel, the
     * negative button or dismissal clears the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * On return from the settings screen (code 50), a pending request resumes if writing settings
     * is now allowed; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager to load the JSON file, accepting it only if it is not older than
     * maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent;
        intent = new Intent("com.mivorio.dev341420.app748147.Audio272858.PlaylistManager.action.LOAD", null,
                this, Audio272858_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
                "Audio272858_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        this.startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A playlist carrying name, source, modes and owner, built without fromResources,
     * is placed in the manager's static slot first. The result arrives as PLAYLIST_EXPANDED or an
     * ERROR with status ERROR_EXPANDING, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev341420.app748147.Audio272858.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio272858_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name =
                "Audio272858/playlist_748147_341420_272858";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist pl = expander.build();
        Audio272858_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272858_track_files);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272858_track_titles);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272858_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272858_track_types);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
                "Audio272858_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Parses the stored name with valueOf; a missing key gives OFF, while a stored name that is
     * not a constant makes valueOf throw IllegalArgumentException. The playlist, service and OFF
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode = preferences != null ? Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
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
     * Same scheme as loadRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode playlistMode = preferences != null ? Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own getPreferences file used for scroll and track state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", 0);
    }

    /**
     * Needs mounted external storage and a valid index. Live streams are refused, and a ringtone
     * is refused on devices without telephony, each with a toast. Otherwise SetRingtoneService is
     * started with the item, the playlist folder and the RingtoneManager type, and its result
     * comes back as a local broadcast.
     */
    private void setSoundFromItem(int atIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem clickedItem = null;
                if (this.playlist.isValidIndex(atIndex)) {
                    clickedItem = this.playlist.getItem(atIndex);
                }
                if (clickedItem != null) {
                    if (clickedItem.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(ringtoneType);
                        String text = getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSetRingtone = this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE;
                        if (canSetRingtone) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", clickedItem);
                            intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    String text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            } else {
                String text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String ringtoneTypeName = getString(resId);
        return ringtoneTypeName;
    }

    // requestType: 1 ringtone, 2 notification sound, 3 alarm sound; also used as the permission request code
    private void setRingtoneWithPermission(int requestType, int atIndex) {
        // Stored first so that, if the permission has to be requested, onRequestPermissionsResult
        // can resume with this track.
        this.pendingRingtoneType = requestType;
        this.pendingTrackIndex = atIndex;
        // Without storage permission, a rationale dialog is shown when the system suggests one,
        // and the permission is requested with requestType as request code. With permission, the
        // sound is set at once and the pending request cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio272858.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setSoundFromItem(atIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(atIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(atIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id passed to onClick;
     * back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same container used in onCreate once the delayed load
        // fires.
        AdManager.loadContentAd(this,
                (LinearLayout) this.findViewById(
                        com.mivorio.dev341420.app748147.R.id.contentAdLayout));
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast gets the new text, replacing
     * any message still on screen.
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
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playback broadcasts to the control bar, but drops every broadcast unless the service
     * is holding this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message;
            if (!isServicePlayingPlaylist()) {
                return;
            } else if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, so the extra must hold one of the
                // PlaybackState constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and resets the seek bar and time; Playing does
                    // a full refresh, which restarts the one-second progress updater; Paused
                    // starts the blink; Stopped resets the seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        int progress = 0;
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(progress);
                        }
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            String trackTitle = "";
                            setTrackTitle(trackTitle);
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows so the playing indicator in the list follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string. A real text is replaced by
                // "" when the service is stopped and the title currently shows something other
                // than the no_track placeholder. Otherwise the text is shown.
                message = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
                if (message != null && message.length() != 0) {
                    AudioService.PlaybackState playbackState =
                            audioService != null ? audioService.getState() : null;
                    if (audioService == null || playbackState != AudioService.PlaybackState.Stopped ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                    } else {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                message = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the secondary color; SHUFFLE keeps the current
     * drawable and uses the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorPropertyId;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorPropertyId = secondaryIconColor;
                    break;
                case SHUFFLE:
                    colorPropertyId = primaryIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorPropertyId = secondaryIconColor;
                    shuffleButton.setColorFilter(colorPropertyId,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorPropertyId,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat drawable in the secondary color, ONE_TRACK the repeat-one drawable in
     * the primary color. ALL_TRACKS first applies the theme's colorPrimary and then the primary
     * icon color, and the later SRC_IN filter is the one that stays.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int colorPropertyId;
            switch (mode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorPropertyId =
                            ThemeUtils.getAttrColor(this, com.mivorio.dev341420.app748147.R.attr.colorPrimary);
                    repeatIcon.setColorFilter(colorPropertyId);
                    colorPropertyId = primaryIconColor;
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorPropertyId = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorPropertyId = primaryIconColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorPropertyId = secondaryIconColor;
                    repeatIcon.setColorFilter(colorPropertyId,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(colorPropertyId,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True whenever the service holds a playlist equal to this one, whatever its playback state.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Rebuilds the control bar from the service. When the service holds this playlist, it enables
     * seeking, sets max to the duration, shows the title if none is set yet, shows position and
     * duration (-1 shown as "0:00"), and starts the progress updater while playing. Otherwise it
     * disables everything and shows the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar =
                (SeekBar) findViewById(com.mivorio.dev341420.app748147.R.id.seekbar);
        if (seekBar != null) {
            boolean servicePlayingPlaylist = isServicePlayingPlaylist();
            if (audioService != null && servicePlayingPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String positionText = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);
                    String durationText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        durationText =
                                TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        // Schedules the first one-second tick; progressUpdater reschedules itself
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user seek the service, and only while it holds
                                // this playlist; programmatic progress updates are ignored here.
                                if (fromUser && audioService != null) {
                                    if (isServicePlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    String positionText = TimeFormatter.format(progress);
                                    setCurrentTimeText(positionText);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the SAVE
     * service is started; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent intent;
        intent = new Intent("com.mivorio.dev341420.app748147.Audio272858.PlaylistManager.action.SAVE", null,
                this, Audio272858_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
                "Audio272858_playlist.json");
        Audio272858_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The view is found once and cached; onStop does not clear this cache.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons against no_track
     * still see the last intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE :
                    View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE :
                    View.GONE);
        }
    }

    /**
     * Each tick copies the service position to the seek bar and time, and reposts itself after
     * 1000 ms while the service is playing. When playback stops, the chain ends until
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position =
                            audioService.getPosition();
                    String positionText;
                    // A position of -1 still goes to the seek bar, while the time text shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                        setCurrentTimeText(positionText);
                    } else {
                        seekBar.setProgress(position);
                        positionText = "0:00";
                        setCurrentTimeText(positionText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Does nothing until the elapsed-time view has been looked up; otherwise it stops ticks and
     * leaves the text visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Adopts a playlist produced by the manager. postListRestart is false when there is no service
     * or the service holds a non-null, different playlist, so the playlist is handed to the
     * service only if it is idle or already playing this list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist targetPlaylist = null;
            Playlist.RepeatMode repeatMode = null;
            Playlist.ShuffleMode shuffleMode = null;
            String name;
            boolean postListRestart = true;
            // LOADED: the manager's playlist becomes the local one with the stored modes. It is
            // synced to the service and shown, then written back to its file. Finally the playback
            // UI is refreshed and the blink resumes if the service is paused on it.
            if ("com.mivorio.dev341420.app748147.Audio272858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    postListRestart = false;
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                targetPlaylist = Audio272858_PlaylistManager.getCurrentPlaylist();
                if (targetPlaylist != null) {
                    playlist = targetPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLocalPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylistToFile();
                    if (postListRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    boolean canBlink = audioService != null
                            && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused;
                    if (canBlink && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.mivorio.dev341420.app748147.Audio272858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded, for example one older than maxAge, triggers a
                // full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app748147.Audio272858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    postListRestart = false;
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                targetPlaylist = Audio272858_PlaylistManager.getCurrentPlaylist();
                if (targetPlaylist != null) {
                    playlist = targetPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLocalPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (postListRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev341420.app748147.Audio272858.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev341420.app748147.Audio272858.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; only ERROR_EXPANDING affects the UI, by
                // ending the spinner.
                name = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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

    /**
     * Attaches the progress action view when the refresh item exists. Otherwise it records the
     * request in refreshAnimating so onCreateOptionsMenu starts it later, which means the flag
     * stays false while the spinner is actually showing.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        }
        refreshAnimating = pending;
    }

    /**
     * Restores the refresh item's normal view and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Receives results of the non-stream track-info fetches and shows them in dialog 2.
     */
    final class InfoResultListener implements TrackInfoListener {
        private Audio272858 activity;
        private AudioItem item;

        InfoResultListener(Audio272858 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            // Fetch state is cleared immediately; the dialog work is posted to the activity's
            // handler so it runs on that handler's thread.
            activity.metadataTask = null;
            activity.pendingItem = null;
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(3);
                        // With a null result each field falls back to the item's own metadata, so
                        // the dialog still opens.
                        activity.trackInfoTitle = info != null ? info.title : item.title;
                        activity.trackInfoAlbum = info != null ? info.album : item.album;
                        activity.trackInfoArtist = info != null ? info.artist : item.artist;
                        activity.trackInfoYear = info != null ? info.year : item.year;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = info != null ? info.description : item.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Posted when the progress dialog is prepared without a pending item: removes the dialog and
     * reports that the selected item could not be read.
     */
    final class MissingItemAction implements Runnable {
        private Audio272858 activity;

        MissingItemAction(Audio272858 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, activity.getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when an asset cannot be opened; shows the track-info dialog from the item alone with
     * empty metadata.
     */
    final class AssetFailureAction implements Runnable {
        private Audio272858 activity;
        private AudioItem item;

        AssetFailureAction(Audio272858 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.showTrackInfo(item, StreamMetadata.empty());
        }
    }

    /**
     * Receives live-stream statistics and records failed URIs so isNewHtml skips them on the next
     * request.
     */
    final class StreamMetadataListener implements StreamInfoTask2.ResultListener {
        private Audio272858 activity;
        private AudioItem item;

        StreamMetadataListener(Audio272858 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(StreamMetadata metadata) {
            // A stream whose statistics page could not be read is not queried again
            if (metadata == null || metadata == StreamMetadata.empty()) {
                activity.lastBadHtml = item.uri;
            }
            // Called for failures as well, so the dialog still opens with the item's title and
            // description.
            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback state for
     * each playlist track, and redraws the list if anything changed. The activity field must be
     * set before execute, because doInBackground reads the activity's playlist and services from
     * the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272858 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // With offline caching disabled no cache file counts as present, so cached flags
                // are cleared and DOWNLOADED records are reset to NONE.
                boolean cacheEnabled = CachePrefs.isOfflineEnabled();
                boolean queueEnabled = CachePrefs.isRetryEnabled();
                if (activity.audioService != null) {
                    boolean pl = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, and pl being false keeps the current-track status updates
                    // below from running.
                    AudioItem currentItem = pl ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also checks isCancelled, so a cancel from onStop ends the scan
                    // between tracks.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(ci.fileName)).exists())) {
                                        cacheFileExists = true;
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(ci.fileName)).exists())) {
                                        cacheFileExists = true;
                                    }
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // With retry enabled, QUEUED downloads are restarted, except for
                                // live streams or uncacheable items; PLAYING or STREAMING records
                                // of tracks other than the current one become STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!pl || !current) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track of the service's playlist is marked STREAMING or
                            // PLAYING while playing, or PAUSED when paused.
                            if (pl && current) {
                                if (activity.audioService.isPlaying()) {
                                    AudioCacheService acs = activity.audioCacheService;
                                    boolean streaming = activity.audioService.isStreaming();
                                    CacheItem.CacheState stateValue =
                                            streaming ? CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING;
                                    acs.setItemStatus(uri, stateValue);
                                    changed = true;
                                } else {
                                    boolean isPaused = activity.audioService.isPaused();
                                    if (isPaused) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; no queue or playback
                    // states change.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(ci.fileName)).exists())) {
                                        cacheFileExists = true;
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(ci.fileName)).exists())) {
                                        cacheFileExists = true;
                                    }
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean result tells onPostExecute whether the list needs redrawing.
            Boolean result = new Boolean(changed);
            return result;
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // A cancelled task leaves the list untouched even if records changed.
            if (isCancelled()) return;
            if (result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
