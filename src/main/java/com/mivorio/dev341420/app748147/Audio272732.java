/*
 * Hosts an audio player screen that lists a playlist in a RecyclerView and drives a bound
 * AudioService with intents for play, pause, stop, previous and next. The service's state comes
 * back through local broadcasts and is mirrored into the seek bar, time labels, title and
 * play/pause buttons. The playlist is either built straight from resource arrays or, when it is
 * expandable, obtained from Audio272732_PlaylistManager. That manager loads a saved JSON file or
 * expands the resources, then hands the result back through a static slot plus a broadcast.
 * Long-pressing a track offers setting it as a ringtone, notification or alarm sound after a chain
 * of write-settings and storage permission steps, as well as sharing, tag or stream statistics
 * display, and cache actions sent to AudioCacheService. The playback binding and the receivers are
 * set up in onStart and torn down in onStop, and shuffle and repeat choices persist in shared
 * preferences.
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

/**
 * Acts as its own click, item-click and row-context-menu listener, so PlaylistAdapter rows route
 * taps to onItemClick and long presses to onCreateItemContextMenu, while all transport buttons
 * share onClick.
 */
public class Audio272732 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    
    /**
     * Shared across instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1 and is filled from AppInfo.getThemeColor in onCreate; it is then passed to
     * AppInfo.getAppName when a share message needs the app's name as a fallback.
     */
    int appIndex = -1;
    private int toolbarColor;
    
    /**
     * A pending sound request: the menu group (1 ringtone, 2 notification, 3 alarm) and the track
     * index, held while a permission dialog or the system settings screen is open. A value of -1
     * in both means nothing is pending.
     */
    private int permRequestCode = -1;
    private int permTrackIndex = -1;
    
    private PlayerType playerType = PlayerType.STREAM;
    
    private Toast toast = null;
    
    private int accentColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;
    
    /**
     * Last text given to setTrackTitle; it is saved in the instance state and compared with the
     * no_track string to tell the placeholder from a real title.
     */
    private String statusText;
    /**
     * serviceBound is set by onServiceConnected, while serviceBindPending marks a bindService call
     * whose connection has not arrived yet. Together they keep onStart from binding twice and let
     * onStop unbind in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Runs when AudioService connects: it reconciles the activity's playlist with the service's,
     * resumes the time blink if playback is paused, then honours any pending auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // If the service already holds a non-empty playlist that is the same playlist as this
            // one, the activity adopts the service's instance so both share one cursor. If the
            // service holds none, it is given this one. A service on some other playlist is left
            // alone here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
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
                
                // The requested track plays only when the service is stopped, or paused on a
                // different playlist, so it never interrupts playback of this one; either way the
                // request is used up. For example, a value of 2 with the service stopped starts
                // track 2.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending == true) {
                    // autoPlayPending, cleared in onCreate, starts the first track when it is set.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    /**
     * audioCacheService stays null until cacheConnection connects; every cache action below checks
     * it and otherwise starts AudioCacheService with an intent instead.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // On connect the cache service is switched to a fixed data file and a second,
            // per-screen file is preloaded.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio272732_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The playlist loader target is dropped together with the connection.
            cacheConnectionTarget = null;
        }
    };
    
    /**
     * Gates for the long-press menu entries: onCreateItemContextMenu adds an entry only when its
     * flag is set, and onContextItemSelected checks the flag again before acting. The ringtone
     * entry also requires telephony.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    
    /**
     * True when the playlist must come from the playlist manager rather than straight from
     * resources. It decides whether onRestart reloads and onStop saves the playlist file, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
   
    private boolean retained;
    
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is null until the options menu is built. progressWhenReady remembers that
     * the spinner was requested before then, and needRefreshAction decides whether the refresh
     * entry is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private boolean showShareAction = true;
    
    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows the time when titleBlinkOn is true and hides it otherwise, then
                // flips the flag, so the time alternates between visible and hidden.
                if (titleBlinkOn == true)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private boolean titleBlinkOn = false;
    private Playlist playlist;
    
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    
    /**
     * Created with the activity on the main thread; metadata results are posted through it so
     * dialog changes happen on that thread.
     */
    private final Handler handler = new Handler();
    
    private AudioService audioService;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra. A value of -1 means
     * none, and it is reset to -1 after the first attempt.
     */
    private int autoPlayTrack = -1;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    private PlaylistLoader cacheConnectionTarget;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Track info dialog state: whether the dialog is up, the texts it shows and the description's
     * scroll offset. All of it is written to the instance state so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Item whose tags or stream statistics are being fetched. It is set when the progress dialog
     * is requested and cleared when results arrive or the fetch is cancelled.
     */
    AudioItem pendingItem;
    InfoTask metadataTask;
    /**
     * URL of the last stream whose metadata fetch returned nothing usable; shouldFetchMetadata
     * skips a repeat request for that URL. Volatile because a task callback writes it.
     */
    volatile String lastBadHtml;
    
    private int displayRotation = -1;
    
    /**
     * Moves the seek bar and current time once a second while playing. It re-posts itself only
     * while the service reports playing, so updates stop after a pause or stop. A position of -1
     * means unknown and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L); 
            }
        }
    };
    
    /**
     * Builds the controls and restores the track info and refresh state saved by
     * onSaveInstanceState. It then obtains the playlist, either directly from resource arrays or
     * by asking the playlist manager for a saved file whose result comes back as a broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio272732_activity_title);
        
        // Fill in the uninflated music controls
        final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // With NO_ID as the inflated id, the inflated view keeps whatever id its layout root
            // declares instead of taking the stub's id.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        
        // The buttons are looked up once and cached; updatePlayPauseButtons also fills them lazily
        // if they are still null.
        if (this.playButton == null)
        	this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null)
        	this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
        	this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
        	this.pauseButton.setOnClickListener(this);
        
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes cannot change the list's own size, so the RecyclerView can
        // skip re-measuring itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        
        if (this.appIndex == -1) {
            this.appIndex = AppInfo.getThemeColor(this);
        }
        
        boolean showingMetadata = false;
        // Restores the fields written by onSaveInstanceState under the same keys. A restored
        // pendingItem means the progress dialog was up, and it is treated like an open info dialog
        // when the file age is chosen below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Putting the saved title back before the service connects avoids a blank title;
                // refreshPlayerUi may still replace it.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            autoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            incomingIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        
        // A new load starts only when the playlist manager is idle; otherwise its pending
        // broadcast will deliver the playlist.
        if (Audio272732_PlaylistManager.isLoadingOrExpanding(this) == false) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio272732_track_types, R.array.Audio272732_track_files);
            if (this.playlistExpandable == true) {
                this.needRefreshAction = true;
                // Accept a saved file up to one day old; keep any age while track info is shown
                long maxAgeMillis = 24*60*60*1000;  // 1 day in milliseconds
                if (this.showingTrackInfo == true || showingMetadata == true)
                    maxAgeMillis = 0;
                // The age limit is 86,400,000 ms, or 0 while an info dialog is being restored. The
                // manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // triggers an expansion.
                loadPlaylistFile(maxAgeMillis);
            } else {
                // Non-expandable playlists are built here from the four resource arrays, tagged
                // with this class's name and the stored shuffle and repeat modes, and shown at
                // once without the manager.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.name = "Audio272732/playlist_748147_341420_272732";
                Playlist.PlaylistExpander loaded = exp.fromResources(this,
                        R.array.Audio272732_track_files, R.array.Audio272732_track_titles,
                        R.array.Audio272732_track_descriptions, R.array.Audio272732_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {    // Playlist has been created before
            // Only a fresh start recomputes the flags; after recreation they came from the saved
            // state above.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272732_track_types, R.array.Audio272732_track_files);
            }
            // A running expansion still owes a PLAYLIST_EXPANDED broadcast, so the spinner is
            // shown until that broadcast arrives.
            if (Audio272732_PlaylistManager.isExpanding(this) == true) {
                showRefreshSpinner();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Load content ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();
        
        // A value of -1 tells applyThemeColors to take the accent from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a swatch colour.
        this.applyThemeColors(-1);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Cancels any metadata fetch so its callback cannot show a dialog for a destroyed activity,
     * and stops the pause blink timer.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        audioService = null;
        if (this.blinkTimer != null)
            this.blinkTimer.stop();
        super.onDestroy();
    }
    
    /**
     * A device reporting PHONE_TYPE_NONE counts as having no telephony, while an unavailable
     * TelephonyManager is treated as having it. The ringtone menu entry and ringtone setting both
     * depend on this result.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272732_activity_title);
    }
    
    /**
     * Returns "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected boolean isParentReachable() {
        return Audio272732.activityHelper.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * A toolbarColor of -1 means no colour was picked, so the controls keep their background; the
     * accent is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchAccent) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchAccent);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Completes a storage request made by requestStorageThenSetSound: codes 1, 2 and 3 set the
     * stored track as ringtone, notification or alarm sound when the first result is granted. The
     * pending request is cleared afterwards whether or not access was granted, including for codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     startSetRingtoneService(permTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permRequestCode = -1;
        permTrackIndex = -1;
    }
    
    /**
     * Second permission step. It records the request so the asynchronous result can find it, then
     * asks for storage access, first through an explanation dialog when the platform says one is
     * due. With access already granted, it sets the sound at once.
     */
    private void requestStorageThenSetSound(final int requestCode, final int trackIndex) {
    	this.permRequestCode = requestCode;
    	this.permTrackIndex = trackIndex;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                        // The request reads the stored code rather than requestCode, so it uses
                        // whatever is pending when OK is pressed.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio272732.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permRequestCode);
                            break;
                        // Cancel, or any other button, drops the pending request.
                        default:
                            permRequestCode = -1;
                            permTrackIndex = -1;
                            break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permRequestCode = -1;
                                permTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
            // onRequestPermissionsResult finishes the work once the user answers.
            return;
        }
        
    	// Same mapping as onRequestPermissionsResult: 1 ringtone, 2 notification, 3 alarm; any
    	// other code does nothing but clear the request.
    	switch (requestCode) {
    	case 1:
    	    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
    	    break;
    	case 2:
    	    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
    	    break;
    	case 3:
    	    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
    	    break;
    	default:
    		break;
    	}
    	this.permRequestCode = -1;
    	this.permTrackIndex = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant it receives;
     * a back press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
    
    /**
     * First permission step, used when the app may not yet write system settings. After the user
     * confirms, it opens the system screen for this package with request code 50, and
     * onActivityResult continues with the storage step.
     */
    private void requestWriteSettingsThenSetSound(final int requestCode, final int trackIndex) {
    	this.permRequestCode = requestCode;
    	this.permTrackIndex = trackIndex;
    	// Show a confirmation dialog 
    	final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	        @Override
	        public final void onClick(DialogInterface dialog, int choice) {
	            switch (choice) {
	            case DialogInterface.BUTTON_POSITIVE:
	                Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                grantIntent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
	                startActivityForResult(grantIntent, 50);
	                break;
                default:
                    permRequestCode = -1;
                    permTrackIndex = -1;
                    break;
	            }
	        }
	    };
	    
	    showConfirmDialog(getString(R.string.write_settings_permission_request),
	    	listener,
	    	new DialogInterface.OnCancelListener() {
	            @Override
	            public final void onCancel(DialogInterface dialog) {
	                permRequestCode = -1;
	                permTrackIndex = -1;
	            }
	        });
    }
    
    /**
     * For request code 50 the grant is checked directly with canWriteSettings rather than from
     * resultCode. When it now holds and a request is still pending, the storage step runs;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
        // Returning from the system screen that grants permission to write settings
        case 50:
            if (this.canWriteSettings() == true) {
                if (this.permRequestCode != -1 && this.permTrackIndex != -1) {
                	requestStorageThenSetSound(this.permRequestCode, this.permTrackIndex);
                }
            } else {
            	this.permRequestCode = -1;
                this.permTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	
    /**
     * Before API 23 there is no separate write-settings grant, so the answer is true there.
     */
    private boolean canWriteSettings() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(this);
	    }
	    return true;
	}
	
	/**
	 * statusText is updated even when the view cannot be found yet, so the saved state and the
	 * no_track checks still see the latest title.
	 */
	private void setTrackTitle(String title) {
	    this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }
    
    /**
     * Looked up lazily and cached; onStop does not clear this view, unlike the title view and seek
     * bar.
     */
    private void setCurrentTimeText(String s) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }
    
    private void setTotalTimeText(String s) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }
    
    /**
     * Also re-finds the seek bar after onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }
    
    /**
     * Picks accentColor and dimColor and tints the transport icons and time labels. With -1 the
     * accent is the toolbar theme's primary colour, and if that theme attribute is missing the
     * previous accent is kept. dimColor is the theme's secondary colour derived from the accent,
     * or the accent itself when there is no theme; shuffle and repeat start dim and are retinted
     * per mode later.
     */
    private void applyThemeColors(int swatchAccent) {
        if (swatchAccent == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchAccent = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = swatchAccent;
            }
        } else {
            accentColor = swatchAccent;
        }
        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        
        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView stop = (ImageView)findViewById(R.id.pause);
        if (stop != null)
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);
        final TextView statusTitle = (TextView)findViewById(R.id.time_current);
        if (statusTitle != null)
            statusTitle.setTextColor(accentColor);
        final ImageView previous = (ImageView)findViewById(R.id.prev);
        if (previous != null)
            previous.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        final TextView trackTime = (TextView)findViewById(R.id.time_total);
        if (trackTime != null)
            trackTime.setTextColor(accentColor);
    }
    
    /**
     * Only the three RingtoneManager types are valid; callers pass types derived from menu groups
     * 1 to 3, so the exception marks any other value.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }
    
    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and that a ringtone is set only on a phone; each failure
     * shows a long toast and stops. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void startSetRingtoneService(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem item = null;
        if (playlist.isValidIndex(position))
            item = playlist.getItem(position);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream() == true) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }
    
    /**
     * Builds a track's long-press menu: the group id carries the action and the item id carries
     * the track index, which onContextItemSelected reads back. Track info (group 6) is offered
     * only when the item exists, and the other entries depend on the allow flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist == null)
            return;
        if (this.playlist.isValidIndex(index) == false)
            return;
        final AudioItem item = this.playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        if (this.allowRingtone == true && this.hasTelephony() == true)
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (this.allowNotificationSound == true)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (this.allowAlarmSound == true)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (this.allowShare == true)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
    
    /**
     * Dispatches on the group id set when the menu was built, using the item id as the track
     * index; an id of -1 goes to the superclass. A matched group whose checks fail still reaches
     * the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean resetDone = false;
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        
        switch (item.getGroupId()) {
            // Sound actions go through the write-settings step first when that grant is missing,
            // then through storage; both paths end in startSetRingtoneService.
            case 1:
                if (this.allowRingtone == true) {
                    if (this.canWriteSettings() == true) {
                        requestStorageThenSetSound(1, index);
                    } else {
                        this.requestWriteSettingsThenSetSound(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.allowNotificationSound == true) {
                    if (this.canWriteSettings() == true) {
                        requestStorageThenSetSound(2, index);
                    } else {
                        this.requestWriteSettingsThenSetSound(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.allowAlarmSound == true) {
                    if (this.canWriteSettings() == true) {
                        requestStorageThenSetSound(3, index);
                    } else {
                        this.requestWriteSettingsThenSetSound(3, index);
                    }
                    return true;
                }
                break;
            case 4:
                if (this.allowShare == true) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem selectedTrack = this.playlist.getItem(index);
                        if (selectedTrack != null) {
                            // An empty text, as for an item with neither title nor URL, falls back
                            // to a listening-to line with the app name.
                            String nowPlayingText = this.buildNowPlayingText(selectedTrack);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
            case 6:
                // Get Track Info context menu item
                if (this.playlist != null) {
                    AudioItem selectedTrack = this.playlist.getItem(index);
                    if (selectedTrack != null) {
                        // The progress dialog's onPrepareDialog starts the fetch for pendingItem,
                        // and the result replaces it with the info dialog.
                        pendingItem = selectedTrack;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11:    // Download and play
                if (this.playlist != null) {
                    AudioItem selectedTrack = this.playlist.getItem(index);
                    // Only cacheable tracks that are not live streams can be downloaded.
                    if (selectedTrack != null && selectedTrack.isCacheable() == true && selectedTrack.type.isLiveStream() == false) {
                        // The finished download fires a PendingIntent telling AudioService to play
                        // this index from this playlist, and that intent carries a second
                        // PendingIntent that reloads the playlist file. Each gets a fresh request
                        // code from IdGenerator, because with flags 0 a PendingIntent matching an
                        // existing one by intent and request code is returned as it was, old
                        // extras included.
                        final int nextPid = IdGenerator.nextId();
                        Playlist selectedTrackPlaylist = this.playlist;
                        String nextTitle = selectedTrack.title;
                        Intent playIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                        if (selectedTrackPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", selectedTrackPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272732_PlaylistManager.getActionPrefix());
                        if (nextTitle != null && nextTitle.isEmpty() == false) {
                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", nextTitle);
                        }
                        
                        // Request a reload of the playlist to refresh the item cache state
                        Intent loadIntent = Audio272732_PlaylistManager.createLoadIntent(this, "Audio272732_playlist.json");
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(),
                                loadIntent, 0));
                        
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, nextPid,
                                playIntent, 0);
                        // A null PendingIntent falls through to the error toast below.
                        if (pendingPlayIntent != null) {
                            // A bound cache service queues the download directly with the play
                            // intent; otherwise the service is started with a DOWNLOAD intent
                            // carrying the same intent as AUTOPLAY_INTENT.
                            if (this.audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedTrack.uri, false, true, pendingPlayIntent);
                            } else {
                                // Need to start the service in order to download
                                intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", selectedTrack.uri);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                this.startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:    // Queue for download
                // Same checks as download-and-play, but no play intent is attached, so the file is
                // only fetched.
                if (this.playlist != null) {
                    AudioItem selectedTrack = this.playlist.getItem(index);
                    if (selectedTrack != null && selectedTrack.isCacheable() == true && selectedTrack.type.isLiveStream() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedTrack.uri);
                            return true;
                        }
                        // Need to start the service in order to download
                        intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", selectedTrack.uri);
                        intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            case 13:    // Cancel download/queuing
                // Cancelling needs the bound cache service; without it the group falls through and
                // nothing is cancelled.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedTrack = this.playlist.getItem(index);
                    if (selectedTrack != null) {
                        audioCacheService.cancelDownload(selectedTrack.uri);
                        return true;
                    }
                }
                break;
            // Both kinds of item start through playTrackAt.
            case 14:    // Play offline item
            case 15:    // Play online item
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:    // Pause
                // Pause, stop and reset act only when the service holds this playlist and the
                // index is its current track, so a long press on another row cannot affect
                // playback.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) == true && this.playlist.isCurrentIndex(index) == true) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            case 17:    // Stop
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) == true && this.playlist.isCurrentIndex(index) == true) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            case 18:    // Reset playback position
                // For the track that is playing, the service seeks to 0 and the cache's saved
                // progress for its URI is zeroed. For any other track only the saved progress is
                // zeroed, which needs the cache service. Rows are redrawn only when something was
                // reset.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) == true && this.playlist.isCurrentIndex(index) == true) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                        }
                        resetDone = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                        resetDone = true;
                    }
                    
                    if (resetDone == true) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting falls back to starting the cache service with a DELETE intent when it is
            // not bound.
            case 19:    // Delete from Cache
                if (this.playlist != null) {
                    AudioItem selectedTrack = this.playlist.getItem(index);
                    if (selectedTrack != null) {
                        if (this.audioCacheService != null) {
                            audioCacheService.deleteCache(selectedTrack.uri);
                            return true;
                        }
                        // Need to start the service in order to delete
                        intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", selectedTrack.uri);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * Writes to this activity's own preferences the first fully visible row (0 when none is, for
     * example with an empty list), the playlist's playback state name and its current index.
     * refreshPlaylistView scrolls back to the saved row, and commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION)
            first = 0;
        
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefs = preferences.edit();
            if (prefs != null) {
                prefs.putInt("listIndex", first);
                if (playlist != null) {
                    prefs.putString("playerState", playlist.playbackState.name());
                    prefs.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefs.commit();
            }
        }
    }
    
    /**
     * Saving here covers every way of leaving the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retained = false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Returning to a stopped screen with an expandable playlist refreshes the ad and brings the
     * playlist up to date. An EXPANDED status triggers a new expansion, and a SAVED one reloads
     * the file if it is at most a day old; other statuses leave the current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable == true) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio272732_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(24*60*60*1000L);  // 1 day in milliseconds
            }
        }
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The template carrying name, source, modes and owner goes through the manager's
     * static slot before the service starts, since only resource ids and flags travel in the
     * intent. The spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.action.EXPAND", null,
        		getApplicationContext(), Audio272732_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.name = "Audio272732/playlist_748147_341420_272732";
        exp.source = Playlist.PlaylistSource.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        exp.ownerClassName = getClass().getName();
        Audio272732_PlaylistManager.setLastPlaylist(exp.build());
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", 
        		R.array.Audio272732_track_files);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID",
        		R.array.Audio272732_track_titles);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        		R.array.Audio272732_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        		R.array.Audio272732_track_types);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272732_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showRefreshSpinner();
    }
    
    /**
     * Binds the playback service and registers the three local receivers, each step guarded so a
     * repeated onStart without onStop does not bind or register twice. refreshPlayerUi runs before
     * the connection arrives, so it shows the idle state until onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            final Intent audioServiceIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        
        refreshPlayerUi();
    }
    
    /**
     * Writes the keys onCreate reads back. The description's scroll offset is taken from the live
     * dialog only while it is showing; otherwise that key is not written and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo == true && this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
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
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, and cancels the cache sync task. It unbinds even while the bind is still pending,
     * because bindService has already registered the connection. It also unregisters the receivers
     * and forgets the views that will be looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable == true && Audio272732_PlaylistManager.isSavingOrExpanding(this) == false)
            this.savePlaylistFile();
        
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        
        if (serviceBound || this.serviceBindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            this.serviceBindPending = false;
        }
        
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        this.trackTitleView = null;
        this.seekBar = null;
        
        this.hideRefreshSpinner();
    }
    
    /**
     * Creates the two managed dialogs once; onPrepareDialog fills them on every show. Both ways of
     * closing the info dialog clear showingTrackInfo so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so a later request builds a fresh one; with no task running, cancelling
                        // only closes it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }
    
    /**
     * For the info dialog, fills the title (or a no-title text) and shows only the sections that
     * have text. For the progress dialog, starts the fetch that fits pendingItem: stream
     * statistics for live streams, tags from an asset file descriptor for packaged assets, and
     * tags from the URI otherwise. Every path ends in the info dialog through the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                bindTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                bindTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                bindTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                bindTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                if (bindTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
                    // Restore the scroll position of the description
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams whose URL failed last time skip the request and show the dialog
                // with empty metadata at once.
                if (item.type.isLiveStream()) {
                    if (shouldFetchMetadata(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                // Null, or the shared empty instance, counts as a failure and
                                // marks the URL.
                                if (metadata == null || metadata == StreamMetadata.empty())
                                    lastBadHtml = item.uri;
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        this.metadataTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info (tags unreadable) shows the item's own title and description.
                        final TrackInfo tags = info != null ? info : new TrackInfo();
                        metadataTask = null;
                        pendingItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showLoadedTrackInfo(item, tags.title, tags.artist, tags.album, tags.year);
                            }
                        });
                    }
                };
                // Asset paths are relative to the playlist folder: folder "music" and uri "a.mp3"
                // give "music/a.mp3", while a null or empty folder leaves "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.metadataTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        // A missing asset still ends in the info dialog, showing only the item's
                        // own title and description.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showLoadedTrackInfo(item, null, null, null, null);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                this.metadataTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // With no pending item the empty progress dialog is removed; the removal is posted so
            // it runs after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }
    
    /**
     * Shows heading, divider and text together or hides all three, so empty fields leave no gap.
     * Returns true only when text was set into an existing text view, which the description uses
     * to decide whether to restore scrolling.
     */
    private boolean bindTrackInfoSection(int headingId, int lineId, int textId, String text) {
        View heading = this.trackInfoView.findViewById(headingId);
        View line = this.trackInfoView.findViewById(lineId);
        TextView textView = (TextView)this.trackInfoView.findViewById(textId);
        boolean hasText = text != null && text.length() > 0;
        int visibility = hasText ? View.VISIBLE : View.GONE;
        if (heading != null)
            heading.setVisibility(visibility);
        if (line != null)
            line.setVisibility(visibility);
        if (textView != null) {
            if (hasText)
                textView.setText(text);
            textView.setVisibility(visibility);
        }
        return hasText && textView != null;
    }
    
    /**
     * Fills the info fields for a file track: the tag title, or the item's title when the tag is
     * empty; an empty statistics text so that section hides; the item's description; and the
     * scroll offset reset to the top.
     */
    private void showLoadedTrackInfo(AudioItem item, String title, String artist, String album, String year) {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
        this.trackInfoArtist = artist;
        this.trackInfoAlbum = album;
        this.trackInfoYear = year;
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = item.description;
        this.trackInfoScrollY = 0;
        this.showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }
    
    /**
     * Clears the fetch state at once and defers the dialog swap to the handler, so the progress
     * dialog is removed and the info dialog shown on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }
    
    /**
     * With usable metadata the title becomes the item title, a blank line, then the song title
     * when one is present. The statistics block lists status (online when status is non-zero),
     * current and unique listeners, peak, maximum and bitrate on separate lines. Without metadata
     * only the item title shows, and artist, album and year are blanked for streams either way.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    
    // Skips stream metadata requests for the URL that failed last time
    private boolean shouldFetchMetadata(String url) {
        // A null URL is never fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The refresh item is kept only when needRefreshAction is set. If showRefreshSpinner ran
     * before the menu existed, progressWhenReady makes the spinner appear now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (this.showShareAction == true) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (this.needRefreshAction == true) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady == true) {
                this.showRefreshSpinner();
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
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the URL for remote items. Without a loaded track it
                // describes the playlist's current item, and as a last resort it names the app.
                String statusMessage = "";
                if (this.audioService != null && this.audioService.hasTrack() == true) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
                        statusMessage = getString(R.string.listening_to, title);
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (statusMessage.length() > 0)
                            statusMessage += " ";
                        statusMessage += current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    statusMessage = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (statusMessage.length() == 0)
                    statusMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                startActivity(intent);
                handled = true;
                break;
            }
            // Repeat choices need a playlist; the mode is also stored for later playlists.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Saves the scroll position first so the rebuilt list can return to it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so super.onOptionsItemSelected also sees
            // them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            default:
                break;
        }
        
        if (handled == false) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Checks the radio items matching the stored shuffle and repeat modes each time the menu
     * opens; any shuffle mode other than SEQUENTIAL checks the on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                    checkedItemId = R.id.shuffle_mode_on;
                item = subMenu.findItem(checkedItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem foundItem = subMenu.findItem(checkedItemId);
                if (foundItem != null) {
                    foundItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * True only when the service holds the same playlist as this screen; most UI updates and
     * broadcasts are ignored otherwise, since the service may be playing a different playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * Redraws the controls from the service. With no service, or with the service on a different
     * playlist, everything shows the idle state with the no_track title. Otherwise the seek bar
     * spans the track's duration and the title comes from the service unless a real title is
     * already shown. A position of -1 shows 0:00, and progressUpdater starts while playing.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || isPlayingCurrentPlaylist() == false) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.stopTitleBlink();
                
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                this.seekBar.setEnabled(true);
                if (!this.audioService.hasTrack()) {
                    this.seekBar.setProgress(0);
                }
                else {
                    this.seekBar.setMax(this.audioService.getDuration());
                    
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Show seek position
                    final int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                
                // Only user drags act here: they seek when this playlist is playing, and the time
                // label follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser == true && audioService != null) { // The user moved the seekbar
                            // Only seek if we're actually playing the current playlist
                            if (isPlayingCurrentPlaylist() == true) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            }
        }
    }
    
    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    
    /**
     * Leaves the time visible after stopping, so a blink halted mid-phase does not leave it
     * hidden; this needs the time view to have been looked up already.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and starts at the playlist's current
                // index, or at 0 without a playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            case R.id.pause:
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            case R.id.stop:
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            case R.id.prev:
                // If the service plays this playlist, send the request directly to the service
                if (this.isPlayingCurrentPlaylist() == true)
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                else if (this.playlist != null) {
                    // Without the service on this playlist, previous and next only move the
                    // playlist's own cursor and redraw the rows; nothing plays.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.next:
                // If the service plays this playlist, send the request directly to the service
                if (this.isPlayingCurrentPlaylist() == true)
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            // Toggles between the two shuffle modes, with a toast naming the new one.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                        break;
                }
                return;
            default:
                return;
        }
    }
    
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Moves the playlist cursor. If the adapter has a row there and a service is known, it gives
     * the service this playlist and sends the play intent for the index, then drops the title view
     * so it is looked up again. If the connection is not yet marked bound, the same intent is used
     * to bind and onServiceConnected refreshes the UI; otherwise the UI refreshes now.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(position);
        
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem selectedTrack = adapter != null ? adapter.getItem(position) : null;
        if (selectedTrack != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", position);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }
    
    /**
     * Creates the adapter on the first call and hands later playlists to it, then scrolls to the
     * row saved by savePlaybackState. Auto-play runs here as in onServiceConnected, so it happens
     * on whichever of the two comes last. A requested track plays only if the service is stopped
     * or paused on another playlist, and the request is then forgotten.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null)
            return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio272732));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist)
                    playTrackAt(this.autoPlayTrack);
                this.autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method ends here, leaving autoPlayPending as it
                // is.
                if (!this.autoPlayPending)
                    return;
                boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist)
                    playTrackAt(0);
            }
            this.autoPlayPending = false;
        }
    }
    
    // Hands the newly loaded playlist to the service, keeping its current track if possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds an object other than this screen's playlist, it takes the
                // new playlist only if that is the same playlist; otherwise the service keeps its
                // own and the method returns.
                if (!servicePlaylist.isIdenticalTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service playlist's index is kept if it still points at the service's
                    // current item; otherwise that item is searched in the new playlist, first as
                    // an item and then by URI. For example, a playing item at position 4 of the
                    // new list gives index 4, and setCurrentIndex runs only for a valid index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }
    
    /**
     * The playlist travels to the manager through its static slot, since the SAVE intent only
     * names the file.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.action.SAVE", null,
        		this, Audio272732_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272732_playlist.json");
        Audio272732_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(saveIntent);
    }
    
    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE, separate from the activity preferences used by
     * savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.action.LOAD", null,
        		this, Audio272732_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272732_playlist.json");
        // The age limit decides whether the saved file is accepted; the answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        loadIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }
    
    /**
     * Reads the stored mode, OFF when none was stored; valueOf throws for a stored name that is
     * not a mode. The playlist, and then the service, are consulted only when the preferences
     * cannot be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	SharedPreferences settings = this.getPrefs();
    	Playlist.RepeatMode mode = null;
    	if (settings != null) {
	    	String value = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
	    	mode = Playlist.RepeatMode.valueOf(value);
    	}
    	if (mode == null) {
	        if (this.playlist != null)
	        	mode = this.playlist.repeatMode;
	        else if (this.audioService != null)
	        	mode = this.audioService.getRepeatMode();
	        else
	        	mode = Playlist.RepeatMode.OFF; 
    	}
        return mode;
    }
    
    /**
     * Applies the mode to the service and to this playlist, updates the icon, and stores the mode
     * so later playlists and the menu pick it up; the message is shown if one was given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
        this.updateRepeatIcon(mode);
        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * ONE_TRACK shows the repeat-one icon and the other modes show the plain repeat icon; OFF is
     * tinted dim, and the active modes end with the accent tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	final int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.dimColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
    	SharedPreferences settings = this.getPrefs();
    	Playlist.ShuffleMode mode = null;
    	if (settings != null) {
	    	String value = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
	        mode = Playlist.ShuffleMode.valueOf(value);
    	}
        if (mode == null) {
	        if (this.playlist != null)
	        	mode = this.playlist.shuffleMode;
	        else if (this.audioService != null)
	        	mode = this.audioService.getShuffleMode();
	        else
	        	mode = Playlist.ShuffleMode.SEQUENTIAL; 
    	}
        return mode;
    }
    
    /**
     * Sets the mode on this playlist and on the service's playlist, reshuffling each when shuffle
     * is turned on. The service playlist is not shuffled again when it already has this playlist's
     * order, which includes the case where both are one object, so the two stay in step.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || servicePlaylist.hasSameOrder(playlist) == false)
                    servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(mode);
        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * SHUFFLE keeps whatever drawable is set and only switches to the accent tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            final int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.dimColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * One Toast is reused, so rapid toggles replace the text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * Shows exactly one of play and pause: pause only while playing and while the service holds
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	isPlaying = isPlaying && this.isPlayingCurrentPlaylist();
    		
        if (this.playButton == null)
        	this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null) {
        	if (isPlaying == true)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
        	this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null) {
        	if (isPlaying == true)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
            	this.pauseButton.setVisibility(View.GONE);
        }
    }
    
    // True when the cached file exists on storage
    private boolean isCachedFileAvailable(String fileName) {
        // Needs the bound cache service to turn the file name into a path.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getPath(fileName)).exists();
    }
    
    /**
     * The title is followed by whichever of artist, album and genre are non-empty, in brackets;
     * web items also get the URL. For example title "Song", artist "A" and genre "G" give "Song
     * (A, G)". With no title, the URL is used alone. A non-empty result is wrapped in the
     * listening_to string, and an empty one is returned as is.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artistName = audioItem.artist;
                final String albumName = audioItem.album;
                final String genreName = audioItem.genre;
                boolean showingArtist = false;
                boolean showingAlbum = false;
                boolean showingGenre = false;
                if (artistName != null && artistName.length() > 0)
                    showingArtist = true;
                if (albumName != null && albumName.length() > 0)
                    showingAlbum = true;
                if (genreName != null && genreName.length() > 0)
                    showingGenre = true;
                if (showingArtist == true || showingAlbum == true || showingGenre == true) {
                    title += " (";
                    // The branches put commas only between the parts present: artist and genre
                    // give "A, G", and album alone gives just its name.
                    if (showingArtist == true) {
                        title += artistName;
                        if (showingAlbum == true)
                            title += ", " + albumName;
                        if (showingGenre == true)
                            title += ", " + genreName;
                    } else if (showingAlbum == true) {
                        title += albumName;
                        if (showingGenre == true)
                            title += ", " + genreName;
                    } else if (showingGenre == true) {
                        title += genreName;
                    }
                    title += ")";
                }
                
                nowPlayingText = title;
                if (audioItem.isRemote() == true) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
                
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                	nowPlayingText = audioItem.uri;
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }
    
    /**
     * With the menu item known, its view becomes an indeterminate progress layout. Before the menu
     * exists, progressWhenReady is set so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshSpinner() {
        boolean needAnimation = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            needAnimation = false;
        }
        this.progressWhenReady = needAnimation;
    }
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }
    
    
    /**
     * Mirrors service broadcasts into the controls; every broadcast is ignored unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Ignore the message if we're not playing the playlist shown in this activity
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist() == false)
                return;
            
            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action) == true) {
                final String state = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Playing refreshes everything, which also schedules progressUpdater. Paused
                    // starts the time blink, and Preparing shows the new title with progress
                    // reset. Stopped blanks a real title but keeps the no_track placeholder.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter audioItemAdapter = recyclerView.getAdapter();
                if (audioItemAdapter != null)
                    audioItemAdapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action) == true) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    final int position = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
            	String text = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A text arriving while stopped,
                // after a real title was shown, is blanked to match what the Stopped case did.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch, and TRACK_CHANGED is not acted on; a
                // null message keeps the current title.
                String message = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Receives the playlist manager's results. Loaded and expanded playlists are taken from the
     * manager's static slot, given the stored modes, synced with the service and shown, while a
     * failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {
                // isReadyToPlay is judged against the previous playlist, before it is replaced:
                // the service has no playlist or is on the same one, so it may take the new
                // instance.
                boolean isReadyToPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode generalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode generalShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio272732_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = generalRepeatMode;
                    playlist.shuffleMode = generalShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    
                    // The loaded playlist is written back right away; the expanded branch below
                    // does not save, since expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylistFile();
                    
                    if (isReadyToPlay == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() == true
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
                boolean isReadyToPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode generalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode generalShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio272732_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = generalRepeatMode;
                    playlist.shuffleMode = generalShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    
                    if (isReadyToPlay == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if (!"com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR carries a status here: an expansion error hides the spinner, while
                // save and load errors change nothing. valueOf throws on an unknown status.
                String status = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
                if (status == null)
                	return;
                switch (PlaylistStatus.valueOf(status)) {
                case ERROR_SAVING:
                case ERROR_LOADING:
                    break;
                case ERROR_EXPANDING:
                	hideRefreshSpinner();
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Reconciles the cache service's per-URL records with this playlist off the main thread, then
     * redraws the rows if anything changed. activity must be set before execute, since
     * doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    	Audio272732 activity;
    	
    	@Override 
    	protected final void onCancelled() {
    	}
    	
        @Override
        protected final Object doInBackground(final Object... params) {
            boolean cleared = false;
            // Needs both a playlist and a bound cache service. allowSave is the offline preference
            // and allowAutoDownload the retry preference.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean allowSave = CachePrefs.isOfflineEnabled();
                boolean allowAutoDownload = CachePrefs.isRetryEnabled();
                if (this.activity.audioService != null) {
                    final boolean isPlayingOrPaused = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no item here counts as current.
                    final AudioItem current = isPlayingOrPaused ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    // The cancel check in the loop condition lets onStop's cancel(true) end the
                    // pass early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.matches(current);
                            // A record flagged as cached keeps the flag only while offline saving
                            // is allowed and the file exists. A DOWNLOADED record gains the flag
                            // under the same test, or drops back to NONE. Either change sets
                            // cleared.
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(allowSave && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        cleared = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowSave && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    	this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                    	// The file is gone, so the item is no longer cached
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cleared = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded when retries are allowed. A PLAYING
                                // or STREAMING record for anything other than the service's
                                // current track of this playlist becomes STOPPED.
                                if (allowAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingOrPaused || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    cleared = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state skips
                            // the record with continue.
                            if (isPlayingOrPaused && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused())
                                        continue;
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                cleared = true;
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only the cached flag and DOWNLOADED records are
                    // reconciled, and continue skips records that need no change.
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (allowSave && this.activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (allowSave && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    	this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                    	// The file is gone, so the item is no longer cached
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cleared = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // Boxed for the generic Object result, which onPostExecute unboxes.
            return new Boolean(cleared);
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            // Redraws the rows only if the pass changed something and was not cancelled.
            final Boolean cleared = (Boolean)result;
            if (!this.isCancelled() && cleared && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
