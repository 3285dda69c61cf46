/*
 * Shows one audio playlist in an Android activity, plays its tracks through a bound AudioService
 * and keeps the controls, seek bar, title and shuffle/repeat indicators in step with that service.
 * The playlist is either built at once from four resource arrays or obtained from
 * Audio272794_PlaylistManager, which loads, expands and saves a JSON file and answers with local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds the player service and registers
 * the receivers, and onStop saves, unbinds and unregisters them, so every link to the services
 * lives between those two calls. Context-menu actions set ringtones after storage and
 * write-settings permission checks, share text, open a track-info dialog filled by background
 * tasks, and drive AudioCacheService downloads. Shuffle and repeat modes are stored in a named
 * preferences file and copied onto both the activity's playlist and the service's playlist.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for every transport button, and the PlaylistAdapter calls
 * back into it for row clicks and for building each row's context menu. Menu choices return
 * through onContextItemSelected with the track position as the item id.
 */
public class Audio272794 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances of this activity. isParentReachable checks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    /**
     * Built when the activity object is constructed on the main thread, so it uses the main
     * looper. Info-task callbacks post through it, so dialog and field updates run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a playlist that the manager service has to expand. It
     * decides whether onCreate loads or builds the list, whether onStop saves it and whether
     * onRestart reloads it. It survives recreation through the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu. It is set only on the expandable path and is
     * restored from the bundle, so a rotated activity still shows refresh.
     */
    private boolean needRefresh;
    private int toolbarColor;
    private String statusText;
    /**
     * The three request codes serve as permission request codes and as switch keys. Their ringtone
     * types are 1, 2 and 4, and the alarm code maps to 4 through REQUEST_SET_ALARM_SOUND + 1.
     */
    private final int REQUEST_SET_RINGTONE = 1;
    private final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Holds the action and track chosen from the context menu while a permission dialog or the
     * system settings screen is open. A value of -1 means that nothing is pending, and each exit
     * path resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AudioService audioService;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested covers the gap
     * between bindService and that callback, so onStart does not bind twice and onStop still
     * unbinds a pending bind.
     */
    private boolean serviceBound = false;
    private View trackInfoView;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Stays at this value until applyToolbarTheme receives an explicit color or finds a toolbar
     * theme. It tints play, pause, prev, next and the time and title texts.
     */
    private int iconColor = -536870913;
    /**
     * Color for the shuffle and repeat indicators when their mode is off. applyToolbarTheme
     * derives it from iconColor through the toolbar theme's secondary color.
     */
    private int tintColor = -536870913;
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean retainingInstance;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private PlaylistLoader playlistTask;
    private boolean blinkVisible = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the options menu existed.
     * onCreateOptionsMenu then shows the progress, and the flag is carried through the saved
     * bundle.
     */
    private boolean progressStartPending;
    /**
     * Everything the track-info dialog (dialog 2) shows is kept in these fields and saved to the
     * bundle, so the dialog can be rebuilt with the same content and scroll offset after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The background task fetching info for the track-info dialog, with pendingItem as the track
     * it is for. pendingItem is saved to the bundle, and its presence on restore makes onCreate
     * load the playlist with a max age of 0.
     */
    InfoTask pendingTask;
    AudioItem pendingItem;
    private int displayRotation = -1;
    int appNameRes = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra. It is used once, by
     * refreshPlaylistView or onServiceConnected, whichever runs with both a playlist and a
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean refreshPending;
    /**
     * Uri of the last live stream whose track-info lookup returned no metadata. hasNewHtml
     * compares against it, so asking again for the same stream shows the empty info at once
     * instead of starting another StreamInfoTask2.
     */
    volatile String lastHtml;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used for all receiver registration in onStart and onStop, so only broadcasts sent inside
        // this app through LocalBroadcastManager reach the receivers.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio272794_activity_title);

        // Inflates the control bar from the stub. setInflatedId(View.NO_ID) lets the inflated root
        // keep the id from its own layout, and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are declared lower in the class and are null on a fresh instance, so
        // they are looked up here. Each listener is attached only when the view exists in the
        // inflated layout.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton indicatorRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size,
        // which lets notifyDataSetChanged skip a relayout of the list container.
        playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        // Computed once per instance. Later it is passed to AppInfo.getAppName for the fallback
        // share text.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getThemeColor(this);
        }

        // Restores the dialog, title and refresh state. A non-null GettingTrackInfo item means an
        // info lookup was running when the activity was destroyed, which later forces a fresh
        // playlist load with a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            // Puts the saved status or error text back into the title at once, before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null) {
            // A missing extra gives -1, which means that nothing is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        refreshPending = false;
        // Takes this branch only when the manager is neither loading nor expanding. Otherwise a
        // running operation will deliver its playlist through PlaylistManagerReceiver.
        if (!Audio272794_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272794_track_types, R.array.Audio272794_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A track-info dialog that is shown or being restored makes the manager load with
                // a max age of 0. Otherwise the max age is 86,400,000 ms, which is 24 hours.
                long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : 86400000;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built directly from the titles, files, descriptions and
                // types arrays, with the stored modes and this class as owner. The adapter is then
                // filled at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio272794/playlist_748147_341420_272794";
                expander = expander.fromResources(this,
                        R.array.Audio272794_track_files,
                        R.array.Audio272794_track_titles,
                        R.array.Audio272794_track_descriptions,
                        R.array.Audio272794_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is busy. On a fresh start the flags are computed here, and after
            // recreation the values restored from the bundle are kept. Refresh progress is shown
            // only while an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272794_track_types, R.array.Audio272794_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio272794_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded here but is not read again in this class.
        WindowManager displayManager = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        Display display = displayManager.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme take its colors from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The text is kept in statusText even when no title view exists yet. statusText is saved to
     * the bundle and compared against the "no track" string elsewhere, which decides whether a
     * fresh now-playing text may replace it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * A tint of -1 means "use the theme". The toolbar theme's primary color then becomes
     * iconColor, and if no toolbar theme exists the previous iconColor is kept. this.tintColor
     * starts equal to iconColor and becomes the theme's secondary color when a theme exists.
     * iconColor colors the transport buttons and the time and title texts, and tintColor colors
     * the shuffle and repeat indicators.
     */
    private void applyToolbarTheme(int tintColor) {
        TextView currentTimeView;

        if (tintColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                iconColor = tintColor;
            }
        } else {
            iconColor = tintColor;
        }
        this.tintColor = iconColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Swaps the refresh item's icon for an indeterminate progress view. Without a menu yet, the
     * flag defers this until onCreateOptionsMenu runs.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } else {
            // the menu is not created yet, start the progress once it is
            progressStartPending = true;
        }
    }

    /**
     * Clears the action view so the normal refresh icon returns. It also clears the deferred flag
     * so a later menu creation does not restart the progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    /**
     * Asks the manager service to read the saved JSON playlist if it is no older than the given
     * age. PlaylistManagerReceiver takes the playlist on PLAYLIST_LOADED and falls back to
     * expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.action.LOAD",
                null,
                this,
                Audio272794_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272794_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. An empty playlist
     * carrying the name, modes and owner is handed over first through setCurrentPlaylist, and the
     * intent carries the four array ids, the file name and a request to save afterwards. The
     * refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio272794_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio272794/playlist_748147_341420_272794";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio272794_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272794_track_files);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272794_track_titles);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272794_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272794_track_types);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272794_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the current playlist to the list and restores the saved scroll position. When a
     * service is connected, it either starts the auto-play track from the intent or, with
     * refreshPending set, starts track 0. Playback starts only if the service is stopped, or is
     * paused on a different playlist, so a paused session of this same list is never restarted.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        PlaylistAdapter adapter;
        int listIndex = 0;
        // The first call creates the adapter with this activity as its click and context-menu
        // listener. Later calls only swap the playlist in.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio272794));
        } else {
            adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is the first fully visible row that savePlaybackState stored in this
        // activity's private preferences (mode 0 is MODE_PRIVATE).
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean playThisPlaylist = false;
            // Handling autoPlayTrack also clears refreshPending, so one refresh never triggers two
            // starts.
            if (autoPlayTrack >= 0) {
                playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
                return;
            } else if (!refreshPending) {
                return;
            } else {
                playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences(0), which holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE and defaults to SEQUENTIAL when the key is absent. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a ShuffleMode. The fallback through
     * the playlist, then the service, then SEQUENTIAL applies only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF, and valueOf throws on an
     * unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Most UI updates and broadcasts are gated on this check: true only when a service is
     * connected and its playlist is the same list as the one shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION). When a
     * playlist exists it also stores the playback state name and current index. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272794_activity_title);
    }

    /**
     * Gives "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * cancel(true) allows the info task's thread to be interrupted. Dropping audioService here
     * means later callbacks on this instance find no service.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Coming back from the stopped state: if the last expansion finished, the list is expanded
     * again; if the list had been saved, it is reloaded with a 24-hour max age. Other statuses
     * leave the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272794_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * An rgb of -1 leaves the control bar's background unchanged. The text color is always
     * forwarded, and if that is -1 too, applyToolbarTheme falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textRgb) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textRgb);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework retains a non-configuration instance across recreation, and
        // cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a player type changed elsewhere takes effect when the activity
        // comes back.
        streamType = PodcastPreferences.getPlayerType(this);
        Intent intent = null;
        // Binds at most once per start cycle. BIND_AUTO_CREATE creates the service if needed, and
        // the UI updates arrive in playerConnection.onServiceConnected.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            intent = new Intent("com.mivorio.dev341420.app748147.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null. onStop unregisters and nulls it,
        // so start/stop pairs never register the same receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects on a first start. It then shows the idle state, and
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Shows the idle state (0:00, "no track", play button, no blinking) unless the service is
     * playing this playlist. Otherwise it copies duration, position and now-playing text from the
     * service, with a position or duration of -1 shown as 0:00, and starts the one-second progress
     * polling if audio is playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int position;
                    String display;
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when nothing or "no
                    // track" is shown, so an error or status text set by a broadcast stays
                    // visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    display = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        display = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(display);
                    position = audioService.getDuration();
                    display = "0:00";
                    if (position != -1) {
                        display = TimeFormatter.format(position);
                    }
                    setTotalTimeText(display);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only when it plays this list. The current-time
                // label always follows the thumb, for example showing 1:05 at progress 65000 if
                // TimeFormatter renders milliseconds as m:ss.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding it, so two writes
        // of the same file never overlap.
        if (playlistExpandable && !Audio272794_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds also when the bind was only requested. The flags are reset, and audioService is
        // kept until onDestroy.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Dropping the cached views makes the setters find them again. A null seekBar also makes
        // progressRunnable stop re-posting itself.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The playlist travels through the static setCurrentPlaylist call rather than the intent, and
     * the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.action.SAVE",
                null,
                this,
                Audio272794_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272794_playlist.json");
        Audio272794_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stopping the timer alone could leave the time text invisible mid-blink, so visibility is
     * forced back on.
     */
    private void stopBlinking() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the track in the playlist, hands the playlist to the service and starts it with a
     * PLAY action carrying the index, with no auto-resume and a start position of 0. When the
     * service is not bound it binds with the same intent and returns, leaving the UI update to
     * onServiceConnected. Nothing happens when the adapter has no item at that index or no service
     * object exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the title view to be looked up again on the next setTrackTitle.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so returning to the activity restores the scroll
        // even if it was not destroyed.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Request 50 is the system write-settings screen started by requestSettingsPermission. If
     * writing is now allowed, the pending ringtone action continues with the storage-permission
     * step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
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

    /**
     * Maps the permission request codes to ringtone types: ringtone 1, notification 2 and alarm 4.
     * A grant result of 0 is PERMISSION_GRANTED. The pending action is cleared in every case,
     * including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the last stored trackInfoScrollY is not written to the bundle.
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Records the pending action, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the user
     * sees either a rationale dialog that leads to the request or the system request directly, and
     * setRingtone later runs from onRequestPermissionsResult. If it is already granted,
     * setRingtone runs here with the mapped type, for example REQUEST_SET_ALARM_SOUND (3) becomes
     * type 4.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is -1 for the positive button
                                // (DialogInterface.BUTTON_POSITIVE). The negative button shares
                                // this listener and clears the pending action.
                                switch (which) {
                                    case -1:
                                        ActivityCompat.requestPermissions(Audio272794.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio272794.this.pendingRequestCode);
                                        return;
                                    default:
                                        Audio272794.this.pendingRequestCode = -1;
                                        Audio272794.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
                return;
            }
        }
        switch (requestCode) {
            case REQUEST_SET_NOTIFICATION_SOUND:
                setRingtone(trackIndex, REQUEST_SET_NOTIFICATION_SOUND);
                break;
            case REQUEST_SET_RINGTONE:
                setRingtone(trackIndex, REQUEST_SET_RINGTONE);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setRingtone(trackIndex, REQUEST_SET_ALARM_SOUND + 1);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why writing system settings is needed. OK opens the system screen for this package,
     * whose result returns to onActivityResult with request code 50, and any other answer or a
     * cancel clears the pending action.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                                startActivityForResult(settingsIntent, 50);
                                break;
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
                });
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A phone type other than 0 (PHONE_TYPE_NONE) means a phone radio exists. A missing
     * TelephonyManager also counts as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button appears only when audio is playing and the service's list is this one. In
     * every other case play is shown, so playback of another playlist is not shown here as
     * playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item always sits in the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh exists only for expandable playlists. Keeping a reference lets
        // showRefreshProgress and hideRefreshProgress swap its action view, and any progress
        // deferred before the menu existed starts here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored modes each time the menu opens, so a
        // change made through the indicator buttons shows in the menu too. Any shuffle mode other
        // than SEQUENTIAL checks "on".
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        int itemId;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                mode = getShuffleMode();
                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        String message;
        String itemTitle;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // Only shows a toast, without scrolling the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position first, then rebuilds the playlist through the manager, and
            // the progress shows until the expansion reports back.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat menu items act only when a playlist exists; otherwise the item goes to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Share text is built in this order. First comes the service's now-playing text
            // wrapped in listening_to, followed by the stream uri for remote items. Without a
            // loaded track, the current playlist item is described with describeItem. If both are
            // empty, a listening_to line naming the app is used.
            case R.id.share:
                itemTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0 && !message.equals(getString(R.string.no_track))) {
                        itemTitle = getString(R.string.listening_to, message);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (itemTitle.length() > 0) {
                            itemTitle = itemTitle + " ";
                        }
                        itemTitle = itemTitle + item2.uri;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    itemTitle = describeItem(playlist.getCurrentItem());
                }
                if (itemTitle.length() == 0) {
                    itemTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", itemTitle);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode is set the item is also
            // passed to the superclass and its result returned.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * The item id carries the track position and the group id selects the action. Groups 1 to 3 go
     * through the write-settings check and then the storage-permission check before a ringtone is
     * set. Groups 11 to 19 play, download, cancel, pause, stop, reset or delete cached tracks. Any
     * handled group with a non-negative id returns true even when its preconditions failed, and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            int requestCode;
            Intent intent = null;
            AudioItem audioItem;
            PendingIntent loadPendingIntent;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // Shares describeItem's text for that row, or the app-name line when the row
                    // gives nothing. Errors about a missing item or playlist are toasts, after
                    // which the method still returns true.
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog 3. onPrepareDialog then starts the
                // info lookup for pendingItem.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download-and-play for cacheable, non-live items. A PLAY intent for AudioService
                // gets the track index, playlist id, the manager's action prefix, the title and a
                // PendingIntent that reloads the playlist file, and is wrapped into its own
                // PendingIntent. Fresh ids from IdGenerator keep these PendingIntents from
                // matching earlier ones, since PendingIntent matching ignores extras. A bound
                // cache service queues the download directly; otherwise a DOWNLOAD intent carries
                // the uri and the autoplay intent.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            requestCode = IdGenerator.nextId();
                            Playlist playlistSnapshot = playlist;
                            String itemTitle = audioItem.title;
                            intent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                            if (playlistSnapshot != null) {
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", playlistSnapshot.id);
                            }
                            intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio272794_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", itemTitle);
                            }
                            loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.nextId(),
                                    Audio272794_PlaylistManager.createLoadIntent(this, "Audio272794_playlist.json"),
                                    0);
                            intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                    requestCode,
                                    intent,
                                    0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(serviceIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                // Download only. The bound cache service is used when present; otherwise a
                // DOWNLOAD intent is sent with autoplay off.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service, since no intent fallback exists for
                // it.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop (groups 16 and 17) act only on the track the service is playing
                // from this same list; other rows fall through to return true with no effect.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Resets a track's saved progress to 0. For the playing track it also seeks the
                // service to 0. Either way the cache record's progress is cleared when the cache
                // service is bound, and the list is redrawn so the row shows the reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needCacheUpdate = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            needCacheUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            needCacheUpdate = true;
                        }
                        if (needCacheUpdate) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service or, if unbound, through a
                // DELETE intent carrying the uri.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 shows "getting track info" progress. Both are
        // created once through the managed-dialog API, and their content is filled in
        // onPrepareDialog on each showDialog.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog(3) builds a fresh one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each section (artist, album, year, stream status, description) has a
        // heading, a divider line and a text. All three are hidden when the value is null or empty
        // and shown with the value otherwise, and a missing title shows track_has_no_title.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    String description;
                    View heading, tx;
                    TextView text;
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            description = getString(R.string.track_has_no_title);
                        } else {
                            description = trackInfoTitle;
                        }
                        titleText.setText(description);
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    tx = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (tx != null) {
                            tx.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (tx != null) {
                            tx.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    tx = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (tx != null) {
                            tx.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (tx != null) {
                            tx.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    tx = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (tx != null) {
                            tx.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (tx != null) {
                            tx.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    tx = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (tx != null) {
                            tx.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (tx != null) {
                            tx.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    tx = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (tx != null) {
                            tx.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (tx != null) {
                            tx.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description has been laid
                            // out; scrolling before layout would have no height to move through.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    }
                    return;
                }
                break;

            // For dialog 3, the lookup depends on the item. With no pending item the dialog is
            // removed. A live stream fetches stream metadata unless its uri equals lastHtml, in
            // which case empty metadata is shown. An asset is read through AssetInfoTask, and any
            // other uri through StreamInfoTask.
            case 3: {
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        // The removal is posted rather than done inside onPrepareDialog, so it
                        // runs after the dialog being prepared has been shown.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                } else if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2 infoTask =
                                new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
                                    public void handlePreExecute() {
                                    }

                                    public void handleProgressUpdate(Object progress) {
                                    }

                                    // The cast is redundant, as result is already a
                                    // StreamMetadata.
                                    public void onResult(StreamMetadata result) {
                                        showTrackInfo(item, (StreamMetadata) result);
                                    }

                                    // Only the first cancel notification acts. The posted runnable
                                    // checks pendingTask again, so a result that arrived meanwhile
                                    // is not undone.
                                    public void handleCancelled() {
                                        if (pendingTask != null && handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (pendingTask != null) {
                                                        pendingTask = null;
                                                        pendingItem = null;
                                                        removeDialog(3);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                                );
                        pendingTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                } else {
                    pendingItem = item;
                    TrackInfoListener fileInfoHandler = new TrackInfoListener() {
                        public void handlePreExecute() {
                        }

                        public void handleProgressUpdate(Object progress) {
                        }

                        // Runs on the task's callback thread. The fields are cleared at once, and
                        // the dialog swap and field writes are posted to the UI thread through
                        // handler. File tracks get artist, album and year from the result and
                        // leave the stream section empty.
                        public void onTrackInfo(TrackInfo result) {
                            pendingTask = null;
                            pendingItem = null;
                            final TrackInfo metadata = result;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public void handleCancelled() {
                            if (pendingTask != null && handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pendingTask != null) {
                                            pendingTask = null;
                                            pendingItem = null;
                                            removeDialog(3);
                                        }
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are relative to the playlist folder, so folder "music" and uri
                    // "a.mp3" open "music/a.mp3". An empty or null folder leaves the uri
                    // unchanged. A playlist not loaded yet gives no folder.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoHandler);
                        pendingTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            if (!(dir == null || "".equals(dir))) {
                                filename = dir + "/" + filename;
                            }
                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed in the package. The catch then shows the info
                            // dialog with no metadata.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Non-asset files and uris are read by StreamInfoTask with the same listener.
                    StreamInfoTask fileInfoTask = new StreamInfoTask(fileInfoHandler);
                    pendingTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{item.uri});
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * True for any non-null uri other than the last live stream whose metadata came back empty.
     * For example, after stream A came back empty, A gives false and B gives true.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Replaces progress dialog 3 with info dialog 2. With metadata, the title becomes the item
     * title, two line separators and the song title, and the stream section lists online status,
     * current and unique listeners, peak, maximum and bitrate. Null or StreamMetadata.empty()
     * (compared by reference) keep the item title alone and remember a live stream's uri in
     * lastHtml, so the next request for it skips the network.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String lineSep;
                    String shoutcastTitle;
                    removeDialog(3);
                    // Artist, album and year are always cleared on this path, since stream
                    // metadata does not carry them.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastTitle = "";
                    } else {
                        lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastTitle = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSep +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastTitle;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if ((metadata == null || metadata == StreamMetadata.empty()) && item.type.isLiveStream() && hasNewHtml(item.uri)) {
                        lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm sound (4) through
     * SetRingtoneService, passing the item, the playlist folder and the type. It refuses with a
     * toast when external storage is not mounted, there is no playlist, the index is invalid, the
     * track is a live stream, or a ringtone is asked for on a device with no phone radio.
     * Notification and alarm sounds skip the radio check.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the ringtone types 1, 2 and 4 that setRingtone receives. Any other value throws
     * IllegalArgumentException, so a new type needs a case here before it reaches an error toast.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case REQUEST_SET_RINGTONE:
                return getString(R.string.ringtone);
            case REQUEST_SET_NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);
            case REQUEST_SET_ALARM_SOUND + 1:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

    }

    /**
     * One Toast object is reused, so a fast series of mode changes replaces the visible text
     * instead of queueing several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    /**
     * Hands a freshly loaded playlist to the service without losing its place. If the service
     * holds a different playlist (not isSameAs), nothing changes. Otherwise the playing track's
     * index is found in the new list, and the service's state is copied before the new list
     * replaces the old one. When the service has no playlist, the new one is simply installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is playing selected in the new playlist
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            position = newPlaylist.indexOf(playingItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies the mode to the service and the activity's playlist, repaints the indicator and
     * stores the name under REPEAT_MODE. The toast appears only when a message is given, and the
     * menu items pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in iconColor,
     * and ALL_TRACKS the plain icon in iconColor. ALL_TRACKS and OFF share an icon and differ only
     * by color; the color filter applied for ALL_TRACKS ends up as the SRC_IN iconColor filter at
     * the bottom.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling the activity's playlist first lets the service's list be reshuffled only when its
     * order then differs from it. When both references are the same object, the list is shuffled
     * only once. The mode is stored under PLAYLIST_MODE and optionally toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses tintColor, while SHUFFLE keeps the current icon
     * and uses iconColor, so color alone marks shuffle as on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Format is "title (album, artist, year)", leaving out missing parts. For example, title
     * "Song", album "Live" and artist "Band" give "Song (Live, Band)". URL items add the uri after
     * a space. Without a title, only the uri is used. A non-empty result is wrapped in
     * listening_to, and an empty one is returned as is.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            } else {
                description = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = year != null && year.length() > 0;
                // Another example: with no album, artist "Band" and year "1999", the title "Song"
                // becomes "Song (Band, 1999)".
                if (hasAlbum || hasArtist || hasDate) {
                    String itemTitle = description + " (";
                    if (hasAlbum) {
                        itemTitle = itemTitle + album;
                        if (hasArtist) {
                            itemTitle = itemTitle + ", " + artist;
                        }
                        if (hasDate) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle = itemTitle + artist;
                        if (hasDate) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (hasDate) {
                        itemTitle = itemTitle + year;
                    }
                    description = itemTitle + ")";
                }
                if (audioItem.isRemote()) {
                    String url = audioItem.uri;
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + url;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this playlist to the service and starts its current index, or 0 with
                // no playlist. The service's start position is reset to 0 and auto-resume is left
                // as it was.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return;
                // Prev and next go to the service when it plays this list. Otherwise they only
                // move the selection in the local playlist and redraw, without starting audio.
                case R.id.prev:
                    if(isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.next:
                    boolean playingCurrentList = isPlayingCurrentPlaylist();
                    if (playingCurrentList) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast naming each
                // new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode2 = getRepeatMode();
                    switch (mode2) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        AudioItem item;
        // Adds the menu entries with the row position as item id, for info (group 6), ringtone (1,
        // only with a phone radio), notification (2), alarm (3) and share (4). These group ids
        // must match the cases in onContextItemSelected, and invalid positions get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, whose get may return null. Every
            // later step therefore checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this list resumes the blinking time display that the
            // Paused broadcast would otherwise start.
            if(audioService != null && isPlayingCurrentPlaylist()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();
                // Reconciles the two playlists. An empty or missing service list receives this
                // one. A service list that is the same list replaces the activity's copy, so its
                // index and state are shown. A different list is left playing untouched.
                if (newList == null || newList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else  {
                    boolean sameList = playlist.isSameAs(newList);
                    if (sameList) {
                        playlist = newList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newList);
                        }
                    }
                }
                // Auto-play uses the same rule as refreshPlaylistView: start only when the service
                // is stopped, or paused on another list. Here refreshPending starts track 0 with
                // no such check.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect, the cache service switches to the shared cache file and preloads this
            // activity's own cache data.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio272794_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistTask = null;
        }
    };
    /**
     * Polls the service once a second while it is playing, moving the seek bar and the time text.
     * It re-posts itself only while playing and while seekBar is set, so pausing, stopping or
     * onStop ends the loop; a position of -1 is passed to the seek bar and shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible, giving a blinking time
     * while paused. stopBlinking stops the timer and restores visibility.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * These views are found lazily by their setters and nulled in onStop, so calls after a restart
     * look them up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Handles the player service broadcasts. All of them are ignored unless the service is playing
     * this activity's playlist, so another playlist's state never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio272794.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps) {
                    // Stopped resets the seek bar and time, shows play and stops blinking, and
                    // blanks the title unless it already reads "no track".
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
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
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
                    // Playing triggers a full refresh, which also restarts progress polling;
                    // Paused starts the blinking time.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }

                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows reflect the new playing or
                // paused track.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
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
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track". While the service is stopped, a
                // non-empty text blanks the title, unless the title already reads "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED take the manager's playlist, apply the
     * stored modes, sync it into the service and refresh the list and indicators. NOT_LOADED falls
     * back to expansion, and only an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the new list goes to the service when
                // the service has no list or holds the same one. This is false without a service,
                // which keeps the later audioService calls from running on null.
                boolean playThisPlaylist = false;
                if (audioService != null) {
                    Playlist newList = audioService.getPlaylist();
                    playThisPlaylist = newList == null || newList.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio272794_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back to the file, and the UI then refreshes and
                    // blinks if the service is paused on this list.
                    savePlaylist();
                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if(audioService != null && isPlayingCurrentPlaylist()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playThisPlaylist = false;
                if (audioService != null) {
                    Playlist newList = audioService.getPlaylist();
                    playThisPlaylist = newList == null || newList.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio272794_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Expansion is finished either way, so the progress is hidden even when the
                // manager had no playlist to hand over.
                hideRefreshProgress();
            } else if ("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * player's state, off the UI thread. It returns whether any record changed, and onPostExecute
     * then redraws the list. The loop checks isCancelled on every item, so onStop's cancel stops
     * it between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272794 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.audio.playlist;
            boolean modified = false;
            if (currentPlaylist != null && this.audio.audioCacheService != null) {
                // Both flags follow the same offline setting. Kept files stay marked cached only
                // when offline mode is on and the file really exists.
                boolean keepFiles = CachePrefs.isOfflineEnabled();
                boolean autoQueueNew = CachePrefs.isOfflineEnabled();
                String uri;
                if (this.audio.audioService != null) {
                    // When the lists differ, an empty placeholder item is compared, and every
                    // later use of sameItem is combined with sameList anyway.
                    boolean sameList = this.audio.playlist.isSameAs(this.audio.audioService.getPlaylist());
                    AudioItem item = sameList ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                    int len = this.audio.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem rhs = this.audio.playlist.getItem(i);
                        if (rhs != null) {
                            uri = rhs.uri;
                            boolean sameItem = rhs.matches(item);
                            if (this.audio.audioCacheService.hasItem(uri)) {
                                CacheItem ci = this.audio.audioCacheService.getItem(uri);
                                // A record flagged cached loses the flag if offline keeping is off
                                // or its file is gone. A DOWNLOADED record without the flag gets
                                // the flag if the file is kept and present, and is reset to NONE
                                // otherwise.
                                if (ci.cached) {
                                    if (!(keepFiles && this.audio.cachedFileExists(ci.fileName))) {
                                        this.audio.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && this.audio.cachedFileExists(ci.fileName)) {
                                        this.audio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState currentState = ci.state;
                                // Queued items start downloading when offline mode is on and the
                                // item is cacheable and not a live stream. A record still marked
                                // PLAYING or STREAMING for a track the service is not playing
                                // becomes STOPPED.
                                if (autoQueueNew && currentState == CacheItem.CacheState.QUEUED) {
                                    if (rhs.isCacheable() && !rhs.type.isLiveStream()) {
                                        this.audio.audioCacheService.downloadFile(rhs.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !sameItem)) {
                                    this.audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while audio
                            // runs and PAUSED while paused, so the row shows the live state.
                            if (sameList && sameItem) {
                                if (this.audio.audioService.isPlaying()) {
                                    if (this.audio.audioService.isStreaming()) {
                                        this.audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (this.audio.audioService.isPaused()) {
                                    this.audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. Records with nothing to fix are
                    // skipped by continue, so modified stays false for them.
                    int len = this.audio.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem rhs = this.audio.playlist.getItem(i);
                        if (rhs != null) {
                            uri = rhs.uri;
                            if (this.audio.audioCacheService.hasItem(uri)) {
                                CacheItem ci = this.audio.audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    if (keepFiles && this.audio.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    this.audio.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && this.audio.cachedFileExists(ci.fileName)) {
                                        this.audio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (this.audio.playlist != null) {
                AudioCacheService service = this.audio.audioCacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The list is redrawn only for a task that was not cancelled and changed at least one
            // record, and only while the list view still exists.
            if (!isCancelled() && modified && this.audio.playlistView != null) {
                RecyclerView.Adapter adapter = this.audio.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
