/*
 * Runs a screen that lists audio tracks, drives playback through a bound AudioService and keeps
 * its transport bar (play and pause buttons, seek bar, time labels, title, shuffle and repeat
 * indicators) in step with the service's local broadcasts. onStart binds the service and registers
 * three broadcast receivers, and onStop saves, unbinds and unregisters them, so every UI callback
 * that touches audioService must cope with it being null. The playlist is either built directly
 * from resource arrays in onCreate or requested from Audio272474_PlaylistManager. That manager
 * answers LOAD and EXPAND intents with broadcasts that swap in a new Playlist and hand it to the
 * service. Shuffle and repeat modes live in shared preferences and are read again on each query,
 * and per-track context actions cover track info dialogs fed by background tasks, setting
 * ringtones after permission round-trips, sharing and offline-cache requests.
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
 * Serves as its own click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener; refreshPlaylistView passes this activity in all three roles when it
 * creates the PlaylistAdapter.
 */
public class Audio272474 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Returned unchanged as the analytics activity type, and lowercased by getEventCategory for
     * event names.
     */
    private static final String eventCategory = "Audio";
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static ParentChecker reachabilityChecker = new ParentChecker();
    /**
     * Each receiver is created and registered in onStart, then unregistered and set back to null
     * in onStop. A null value therefore means the receiver is not registered, which keeps onStart
     * from registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart needs it to register receivers and onStop needs it to
     * unregister them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState while
     * the dialog shows, reapplied after layout by onPrepareDialog, and reset to 0 whenever new
     * info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the sections of DIALOG_TRACK_INFO, and onPrepareDialog hides any
     * section whose value is null or empty. All of them round-trip through the saved-instance
     * Bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when new info is loaded and cleared by the dialog's OK or cancel listener.
     * onPrepareDialog only fills the view while it is set, and onCreate uses it to pick the
     * playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Ids for the managed dialogs built in onCreateDialog; preparing DIALOG_GETTING_TRACK_INFO,
     * the progress dialog, is what starts the metadata fetch.
     */
    private final int DIALOG_TRACK_INFO = 2;
    private final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from the codes 1 to 3
     * that requestRingtone uses for storage-permission requests, since onActivityResult and
     * onRequestPermissionsResult dispatch on these codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_CHECK_RET_CODE = 50;
    /**
     * Name of the stored playlist file handed to the playlist manager for SAVE, LOAD and EXPAND,
     * and also built into the load intent attached to offline playback requests.
     */
    private final static String PLAYLIST_FILENAME = "Audio272474_playlist.json";
    private final static String CACHE_FILENAME = "Audio272474_cache.dat";
    /**
     * Track whose info is being fetched; non-null while DIALOG_GETTING_TRACK_INFO is up. It is
     * parcelled under "GettingTrackInfo", so after recreation onCreate restores it and the
     * progress dialog can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; the success and error paths set it back to null.
     */
    InfoTask metadataTask;
    /**
     * URI of the last live stream whose info request failed; isNewBadHtml compares against it so a
     * repeated request for that stream skips the network. Declared volatile so a write made from
     * the task's callback is visible to other threads.
     */
    volatile String lastBadHtml;
    private PlaylistLoader playbackHelper;
    /**
     * When set, the next service connection or playlist view refresh plays track 0. That happens
     * only if the service is stopped, or paused on another playlist, and the flag is cleared once
     * consumed.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources need the playlist manager to build the list. In that case
     * loading, expanding, saving on stop and reloading on restart all go through that service
     * instead of building the list in onCreate.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;  // Don't persist now playing on rotation
    /**
     * Remembers a spinner request made while refreshMenuItem did not exist yet, so that
     * onCreateOptionsMenu can replay it. Saved under "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item stays in the options menu; onCreate sets it only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
     * once both the playlist and the service are available, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * -1 stands for "not yet read"; onCreate fills it from AppInfo before share text uses it.
     */
    int themeColor = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reference kept so onStop can cancel a running cache sync.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * serviceBound is set by the connection callback, while serviceStartRequested is set as soon
     * as bindService is called. That way onStart does not bind again while a connection is
     * pending, and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean cacheServiceBound;
    private SeekBar seekBar;
    /**
     * Mirror of the text last given to the track title view, kept even when the view is missing.
     * It is saved across recreation and compared with the no_track string to decide whether titles
     * may be overwritten.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * One Toast reused by showToast, so a new message replaces the one showing instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Built when the activity is constructed on the main thread, so runnables posted to it from
     * the metadata callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible, which makes the time
     * blink while playback is paused; stopBlink forces it back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() { if (currentTimeView != null) { currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE); blinkVisible = !blinkVisible; } }
    });

    /**
     * Lowercases the category, so "Audio" becomes "audio".
     */
    private static String getEventCategory()
    {
        return eventCategory.toLowerCase();
    }

    /**
     * Appends "_event" to the lowercased category, giving "audio_event".
     */
    private static String getEventName()
    {
        return getEventCategory() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return eventCategory;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio272474_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Overridden without calling super, so the base activity's own leave-hint handling does not
     * run for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores every piece of dialog and refresh state that onCreate reads back. The keys must match
     * those reads exactly, since a mismatched key silently restores null, false or 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; on restore, a non-null item tells onCreate that a
        // track info dialog is deferred.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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
        // Holds whether the refresh spinner was requested but not yet attached to a menu item.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping this instance's state; onPause clears the
        // flag again.
        retainingInstance = true;  // Don't persist now playing on rotation

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reconciles the cache service's per-track records with the current playlist off the UI
     * thread, and reports whether any record changed. It reads everything through activity, which
     * must be set before execute, because doInBackground dereferences it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
        Audio272474 activity;

        @Override
        protected Boolean doInBackground(Object... objects)
        {
            // Sync runs only when both a playlist and the cache service are present. When the
            // playback service is also bound, it additionally records which track is playing,
            // streaming or paused.
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Preferences are read once per run, so a change made mid-sync only applies on the
                // next run.
                boolean preserveOffline = CachePrefs.isOfflineEnabled();
                boolean retryDownloads = CachePrefs.isRetryEnabled();

                if (activity.audioService != null)
                {
                    // When this playlist is not the one playing, currentItem is a placeholder, so
                    // no row is treated as the current track.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The cancel check runs on each iteration, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A cached entry keeps its flag only when offline preservation is
                                // on and its file still exists on disk; otherwise the flag is
                                // cleared.
                                if (cacheItem.cached)
                                {
                                    if (!(preserveOffline && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download that is not yet flagged is promoted to
                                    // cached when it can be preserved, or reset to NONE otherwise.
                                    // Either way the row needs redrawing.
                                    if (preserveOffline && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    modified = true;
                                }

                                // The state comes from the item fetched before this pass's writes,
                                // so a record reset above is still judged here by its old state.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With retries enabled, queued entries are requeued, but never for
                                // live streams or for items that cannot be cached.
                                if (retryDownloads && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !currentTrack))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track's record is then set from the live service state:
                            // playing maps to STREAMING or PLAYING, and paused maps to PAUSED.
                            if (playlistPlaying && currentTrack)
                            {
                                CacheItem.CacheState cacheState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // A stopped service leaves the current track's record
                                    // untouched, and that does not count as a change.
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(uri, cacheState);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service there is no current track, so only cached flags
                    // and finished downloads are reconciled.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    // Entries whose preserved file still exists need no change and
                                    // are skipped, so modified stays as it was.
                                    if (preserveOffline && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;

                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    // Entries that are neither cached nor freshly downloaded are
                                    // left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (preserveOffline && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService mediaCacheService = activity.audioCacheService;
            }

            // True only if at least one record was written; onPostExecute uses it to avoid a
            // needless list redraw.
            return Boolean.valueOf(modified);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Redraws the list only when the sync changed something, so the rows reflect the new
            // cache states.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Resolves a cache file name to a path through the cache service and checks that the file
     * exists. Returns false when the service is not bound or the name is null or empty.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * From API 23 on, changing system sounds needs the user's explicit write-settings grant, read
     * with Settings.System.canWrite. Older versions grant it at install, so the check returns true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean granted = false;

        if (Build.VERSION.SDK_INT >= 23)
        {
            granted = Settings.System.canWrite(this);
        }
        else
        {
            granted = true;
        }

        return granted;
    }

    /**
     * Flags gating the per-track context menu entries and the share action; all start enabled, and
     * each is checked again when its entry is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * A ringtone request parked across an asynchronous permission step: the menu group (1
     * ringtone, 2 notification, 3 alarm) and the track position. -1 in either field means nothing
     * is pending, and every exit path of the permission flows resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Treats a missing TelephonyManager as a phone, and only a reported PHONE_TYPE_NONE as a
     * device without telephony. The ringtone menu entry and TYPE_RINGTONE requests depend on this
     * result.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen. Transport
     * buttons, broadcasts and the seek bar act on playback only in that case.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Rebuilds the whole transport bar from the service's current state. The seek bar is looked up
     * again on each call because onStop clears the cached reference.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // With no service, or with the service playing some other playlist, the bar is reset
            // to an idle look: disabled seek bar, play button, 0:00 times and the no_track title.
            if (audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);

                // Seek bar range and times come from the service; without a loaded track the bar
                // stays enabled at 0.
                if (audioService.hasTrack())
                {
                    int max = audioService.getDuration();

                    seekBar.setMax(max);

                    // The title is pulled from the service only when nothing meaningful is shown
                    // yet. That way text set by broadcasts, such as an error message, is not
                    // overwritten on each refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getNowPlayingText();

                        setTrackTitle(title);
                    }

                    String txt = null;
                    int currentTime = audioService.getPosition();

                    // -1 is the service's value for an unknown position; it is shown as 0:00 with
                    // the bar at 0.
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);

                        txt = TimeFormatter.format(currentTime);
                    }
                    else
                    {
                        txt = "0:00";
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(txt);

                    int duration = audioService.getDuration();

                    if (duration != -1)
                        txt = TimeFormatter.format(duration);
                    else
                        txt = "0:00";

                    setTotalTimeText(txt);

                    // Starts the once-a-second progress polling only while playing; from then on
                    // the runnable reposts itself.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each refresh. Only user drags seek, and
                // only when this playlist is the one playing; the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // The pause button appears only if the service reports playing, and
                // updatePlayPauseButtons checks again that this playlist is the playing one.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates statusText before touching the view, so the saved state and later no_track
     * comparisons see the new title even when the view is not found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The time label is looked up once and cached; the blink timer and stopBlink use the same
     * cached view.
     */
    private void setCurrentTimeText(String txt)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(txt);
    }

    private void setTotalTimeText(String txt)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(txt);
    }

    /**
     * Polls the service position every second to move the seek bar and time label. The loop ends
     * by itself when playback stops, when the service reference is gone, or when onStop has
     * cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null)
            {
                int currentTime = audioService.getPosition();

                if (currentTime != -1)
                {
                    seekBar.setProgress(currentTime);

                    String txt = TimeFormatter.format(currentTime);

                    setCurrentTimeText(txt);
                }
                else
                {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Tints the shuffle button by mode. SHUFFLE keeps the current icon with the primary color,
     * while SEQUENTIAL and any other value get the plain shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            int indicatorColor = -1;

            switch (mode)
            {
                case SHUFFLE:
                    indicatorColor = primaryIconColor;
                    break;

                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = secondaryIconColor;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = secondaryIconColor;
                    shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's playlist, reshuffling it for SHUFFLE, and then to the
     * service's playlist. It then updates the indicator, persists the mode and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // The local list is shuffled first, so the order check below sees its new order.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist list = null;

        if (audioService != null)
            list = audioService.getPlaylist();

        if (list != null)
        {
            list.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when its order differs from the local one.
                // If the service holds this very playlist, that list was shuffled above and is not
                // shuffled a second time.
                boolean sameList = playlist != null && list.hasSameOrder(playlist);

                if (!sameList)
                    list.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs2 = getPrefs();

        if (prefs2 != null)
        {
            SharedPreferences.Editor prefsEditor2 = prefs2.edit();

            if (prefsEditor2 != null)
            {
                // Stored as the enum constant's name, which getShuffleMode parses back with
                // valueOf, so renaming a constant breaks stored values. commit writes
                // synchronously.
                prefsEditor2.putString("PLAYLIST_MODE", mode.name());
                prefsEditor2.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Picks the icon and tint for the repeat button. OFF uses the plain icon in the secondary
     * color, ONE_TRACK the repeat-one icon in the primary color, and ALL_TRACKS the plain icon
     * ending in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            int indicatorColor = -1;

            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = secondaryIconColor;
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = primaryIconColor;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(indicatorColor);
                    indicatorColor = primaryIconColor;
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = secondaryIconColor;
                    repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator, and persists
     * the constant's name under REPEAT_MODE for getRepeatMode to read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs2 = getPrefs();

        if (prefs2 != null)
        {
            SharedPreferences.Editor prefsEditor2 = prefs2.edit();

            if (prefsEditor2 != null)
            {
                prefsEditor2.putString("REPEAT_MODE", mode.name());
                prefsEditor2.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog with back or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the caller asks for it and this
     * playlist is the one playing; for example, with another playlist playing and btn1Visible
     * true, play stays visible.
     */
    private void updatePlayPauseButtons(boolean btn1Visible)
    {
        boolean pausable = btn1Visible && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (pausable)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (pausable)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null URI, so no fetch starts; otherwise returns true unless the URI
     * equals lastBadHtml. Example: after a failure for URI X, X returns false and Y returns true.
     */
    private boolean isNewBadHtml(String urlString)
    {
        if (urlString == null)
            return false;

        boolean isNew = !urlString.equals(lastBadHtml);

        return isNew;
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Parks the request, then asks the user to open the system write-settings screen. The answer
     * comes back through onActivityResult with WRITE_SETTINGS_PERMISSION_CHECK_RET_CODE, which
     * replays the request once the grant is there.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener1 = (dialog, which) -> {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the settings screen open on this app's own toggle.
                    intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));

                    startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CHECK_RET_CODE);
                    break;
                }

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                {
                    // Declining or cancelling drops the parked request, so a later result cannot
                    // replay it.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }

        };

        DialogInterface.OnCancelListener listener2 = (dialog) -> {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        };

        showConfirmDialog(message, listener1, listener2);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound, asking for storage permission first
     * when needed. The type doubles as the permission request code, so onRequestPermissionsResult
     * maps code 1, 2 or 3 back to the RingtoneManager type.
     */
    private void requestRingtone(int type, int trackIndex)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        // Without the storage permission, the request stays parked in the pending fields until
        // onRequestPermissionsResult handles it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the user sees an explanation first, and the
            // permission request only follows OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener1 = (dialog, which) -> {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }

                };

                DialogInterface.OnCancelListener listener2 = (dialog) -> {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                };

                showConfirmDialog(message, listener1, listener2);
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else
        {
            // Request types are the context menu groups: 1 ringtone, 2 notification, 3 alarm
            switch (type)
            {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // With permission already granted the work is done synchronously, so the parked
            // request is cleared here.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing label. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int type)
    {
        String name = "";

        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Checks its preconditions in order: external storage mounted, playlist present, valid index,
     * not a live stream, and for TYPE_RINGTONE a phone device. Passing all of them starts
     * SetRingtoneService with the track, its folder and the type; each failure shows a toast
     * instead.
     */
    private void setRingtone(final int trackIndex, final int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem track = null;

                if (playlist.isValidIndex(trackIndex))
                    track = playlist.getItem(trackIndex);

                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", track);
                        serviceIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(serviceIntent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The screen's playlist. It is replaced when the manager reports a loaded or expanded list, or
     * when the service's matching instance is adopted, and it is null until one of those happens,
     * so readers check for null.
     */
    private Playlist playlist;

    /**
     * Routes the transport buttons and the two mode indicators by view id.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    // Play hands the screen's playlist to the service and starts it with the
                    // current index, or 0 when there is no playlist. Starting the service, rather
                    // than only binding to it, keeps playback running after the screen unbinds.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);

                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                    }

                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                    }

                    break;
                }

                case R.id.prev:
                {
                    // When this playlist is playing, the service moves to the previous track.
                    // Otherwise only the playlist cursor moves and the list redraws, so a later
                    // play starts from there.
                    if (isPlayingPlaylist())
                    {
                        Intent serviceIntent1 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                        startService(serviceIntent1);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.next:
                {
                    if (isPlayingPlaylist())
                    {
                        Intent serviceIntent1 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                        startService(serviceIntent1);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // Toggles between the two modes based on the persisted value, not on the
                    // playlist's own field.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
                    // new mode.
                    Playlist.RepeatMode mode = getRepeatMode();
                    String msg = "";

                    switch (mode)
                    {
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            msg = getString(R.string.repeating_current_song);
                            setRepeatMode(mode, msg);
                            break;

                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            msg = getString(R.string.repeating_all_songs);
                            setRepeatMode(mode, msg);
                            break;

                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            msg = getString(R.string.repeat_is_off);
                            setRepeatMode(mode, msg);
                            break;

                        default:
                            break;
                    }

                    break;
                }

                default:
                    break;
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list scroll position and playback state to preferences; refreshPlaylistView
        // later restores the scroll position.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only managed playlists are refreshed on return. EXPANDED triggers a fresh expansion, and
        // SAVED reloads the stored file with a maximum age of 86,400,000 ms, which is 24 hours.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio272474_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the playlist on stop unless the manager reports it is already saving or expanding.
        if (playlistExpandable && !Audio272474_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when only a bind was requested, since bindService has already registered
        // the connection. Both flags are cleared so onStart binds afresh.
        if (serviceBound || serviceStartRequested)
        {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views forces fresh lookups after onStart, and clearing seekBar also
        // ends the progress polling loop.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Binding callbacks for the playback service. On connect the activity adopts the service,
     * redraws the bar and reconciles playlists: an empty service list receives this one, while a
     * matching service list replaces the screen's own instance.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service instance is read from the binder's serviceRef; the cast assumes the
            // service returns this binder type.
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlink();

            if (playlist != null && audioService != null)
            {
                Playlist playingList = audioService.getPlaylist();

                // A service without tracks gets this playlist with start position 0 and
                // auto-resume off, so binding alone does not start playback.
                if (playingList == null || playingList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    if (playlist.isSameAs(playingList))
                    {
                        // Adopting the service's instance means both sides share one object, so
                        // index and state changes made by the service show up in the list without
                        // copying.
                        playlist = playingList;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(playingList);
                    }
                }

                // A launch-requested track is played only if the service is idle, or paused on a
                // different playlist, so an active session is not interrupted. The request is
                // consumed either way.
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the persisted modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    };

    /**
     * Plays the track at trackIndex: moves the playlist cursor, hands the list to the service and
     * starts its PLAY action with the index. Nothing is sent when the adapter has no item at that
     * position or when the service is not bound.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);

            startService(serviceIntent);

            // Clearing the cached title view makes updatePlaybackUi take the new track's text from
            // the service.
            trackTitleView = null;

            // If the connection was lost, the same play intent is used to bind again, and the
            // connection callback then redraws the bar.
            if (!serviceBound)
            {
                serviceStartRequested = true;

                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Cache service binding. On connect it calls switchFile and then preload with CACHE_FILENAME,
     * in that order; on disconnect it drops the cached helper.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            playbackHelper = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload(CACHE_FILENAME);
        }
    };

    /**
     * Mirrors the playback service's local broadcasts into the transport bar and the list. Each
     * broadcast is ignored unless this screen's playlist is the one the bound service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");

                intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown name, so STATE must carry the name of an
                // AudioService.PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the pause button, the new title and a reset time, since the
                    // new track has no position yet.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlink();

                        break;
                    }

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        startBlink();

                        break;
                    }

                    // Stopped resets the bar. The title is blanked only if it is not already
                    // no_track, so the placeholder text survives repeated stops.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    default:
                        break;
                }

                // Each state change redraws the list so row highlights follow the playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String txt = TimeFormatter.format(position);

                    setCurrentTimeText(txt);
                }
            }

            else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track placeholder; while stopped, a real title in view
                // is blanked instead of replaced.
                String txt = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");

                if (txt == null || txt.length() == 0)
                {
                    txt = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        txt = "";
                    }
                }

                setTrackTitle(txt);
            }

            else if (!"com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches this branch; a message, when present, replaces the
                // title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent)
        {
        }
    }

    /**
     * Starts the blinking of the time label used for the paused state.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the timer and forces the label visible, since the timer may stop in its invisible
     * phase.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // A negative position names no row and is ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each item's id is the row position and its group is the action, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Track info is offered only when the row's item exists, and the ringtone entry only on
     * phone devices.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneDevice())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row position travels as the menu item id; an id of -1 carries no row and is passed
        // to super.
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 1:  // Set as phone ringtone
            {
                if (ringtoneMenuEnabled)
                {
                    // Without the write-settings grant, the request is parked and the settings
                    // screen is offered first. The same pattern repeats for groups 2 and 3.
                    if (canWriteSettings())
                        requestRingtone(1, position);
                    else
                        requestWriteSettings(1, position);
                }

                break;
            }

            case 2:  // Set as notification sound
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestRingtone(2, position);
                    else
                        requestWriteSettings(2, position);
                }

                break;
            }

            case 3:  // Set as alarm sound
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestRingtone(3, position);
                    else
                        requestWriteSettings(3, position);
                }

                break;
            }

            case 4:  // Share
            {
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    int errorMsgId = -1;

                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null)
                        {
                            String track2Text = buildListeningText(item1);

                            // An item that yields no text falls back to a generic listening_to
                            // message with the app name.
                            if (track2Text.length() == 0)
                                track2Text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                            // The share goes out as a plain-text ACTION_SEND, so the system offers
                            // every app that accepts text.
                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, track2Text);
                        }
                        else
                        {
                            errorMsgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        errorMsgId = R.string.error_no_playlist;
                        Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }

                break;
            }

            case 6:  // Get Track Info
            {
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null)
                    {

                        // Parks the item and shows the progress dialog; onPrepareDialog sees
                        // pendingItem and starts the fetch.
                        pendingItem = item1;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case 11:  // Play (from offline cache)
            {
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream())
                    {
                        // Fresh request codes matter because PendingIntents that differ only in
                        // their extras match an existing one. With flags 0, such a match would
                        // keep the old track's extras.
                        int id = IdGenerator.nextId();
                        Playlist list1 = playlist;
                        String track1Text = item1.title;

                        Intent serviceIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this, AudioService.class);

                        serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);

                        if (list1 != null)
                            serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", list1.id);

                        serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272474_PlaylistManager.getPrefix());

                        if (track1Text != null && !track1Text.isEmpty())
                            serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", track1Text);

                        // Attaches a PendingIntent for the manager's load of PLAYLIST_FILENAME
                        // under PLAYLIST_LOAD_INTENT, alongside the playlist id and the manager
                        // prefix.
                        Intent intent1 = Audio272474_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.nextId(), intent1, 0);

                        serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        PendingIntent playIntent = PendingIntent.getService(this, id, serviceIntent, 0);

                        // Without a play PendingIntent the download is not queued at all.
                        if (playIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            return true;
                        }

                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent on
                        // the application context carries the same URI and autoplay intent, so the
                        // request does not depend on the binding.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(item1.uri, false, true, playIntent);
                        }
                        else
                        {
                            Intent downloadServiceIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadServiceIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item1.uri);
                            downloadServiceIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                            downloadServiceIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", playIntent);

                            startService(downloadServiceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            case 12:  // Download
            {
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream())
                    {
                        // Same split as above: a direct call when bound, otherwise a DOWNLOAD
                        // intent with autoplay off.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(item1.uri);
                        }
                        else
                        {
                            Intent downloadServiceIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadServiceIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item1.uri);
                            downloadServiceIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);

                            startService(downloadServiceIntent);
                        }
                    }
                }

                break;
            }

            case 13:  // Cancel Download
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null)
                        audioCacheService.cancelDownload(item1.uri);
                }

                break;
            }

            case 14:
            case 15:
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case 16: // Pause at this chapter
            {
                // Pausing or stopping at a chapter acts only when that row is the current track of
                // the playing playlist; start position 0 and auto-resume off are set first.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent serviceIntent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(serviceIntent1);
                }

                break;
            }

            case 17: // Stop at this chapter
            {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent serviceIntent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent2);
                }

                break;
            }

            case 18: // Reset progress of this chapter
            {
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;

                    // For the playing track the service seeks to 0 and the stored progress is
                    // cleared. For other tracks only the stored progress is cleared, which needs
                    // the cache service, and the list redraws only if something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(position), 0);

                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);

                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            case 19: // Delete offline file
            {
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null)
                    {
                        // Same fallback as for downloads: a direct call when bound, otherwise a
                        // DELETE intent to AudioCacheService with the URI.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(item1.uri);
                        }
                        else
                        {
                            Intent downloadServiceIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            downloadServiceIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item1.uri);

                            startService(downloadServiceIntent);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Each handled group reports true, so the menu system stops dispatching.
        return true;
    }

    /**
     * Example: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)",
     * followed by a space and the URI when it can be shared. Without a title only the URI is used,
     * and a non-empty result is wrapped in listening_to; an empty one is returned as is.
     */
    private String buildListeningText(AudioItem item)
    {
        String txt = "";

        if (item != null)
        {
            String chapterTitle = item.title;

            if (chapterTitle != null && chapterTitle.length() > 0)
            {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // Parentheses are added only when at least one of artist, album and year is
                // present, and ", " goes only between fields that exist. Example: no artist, album
                // "Live" and year "2001" give "Song (Live, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    chapterTitle += " (";

                    if (hasArtist)
                    {
                        chapterTitle += trackArtist;

                        if (hasAlbum)
                        {
                            chapterTitle += ", " + trackAlbum;

                            if (hasYear)
                            {
                                chapterTitle += ", " + trackYear;
                            }
                        }
                        else if (hasYear)
                        {
                            chapterTitle += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        chapterTitle += trackAlbum;

                        if (hasYear)
                        {
                            chapterTitle += ", " + trackYear;
                        }
                    }
                    else if (hasYear)
                    {
                        chapterTitle += trackYear;
                    }

                    chapterTitle += ")";
                }

                // Remote items append their URI after a space, so the shared text carries the
                // stream address.
                if (item.isRemote())
                {
                    if (chapterTitle.length() > 0)
                    {
                        chapterTitle += " ";
                    }

                    chapterTitle += item.uri;
                }

                if (chapterTitle.length() > 0)
                {
                    txt += chapterTitle;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                txt += item.uri;
            }
        }

        // listening_to is a format string that takes the built text as its argument.
        txt = txt.length() > 0 ? getString(R.string.listening_to, txt) : "";

        return txt;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the return from the write-settings screen. If the grant is now there and a request
     * is parked, requestRingtone replays it and may still ask for storage permission; otherwise
     * the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_PERMISSION_CHECK_RET_CODE:
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                        requestRingtone(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone types chosen in requestRingtone, and a grant runs
     * setRingtone with the parked track. The parked fields are cleared only after that use, so
     * this order must stay.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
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

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service holds another instance of the same playlist, the current index is carried over. It
     * is taken from the service list while that still points at the playing item, and otherwise
     * found in the new list by item, then by URI.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist list = audioService.getPlaylist();

            if (list != null)
            {
                Playlist.checkState();

                // Both callers set the playlist field to newPlaylist first, so this compares the
                // service list with the new one; an identical list needs no index transfer.
                if (!list.isIdenticalTo(playlist))
                {
                    // A service playing a different playlist keeps it, and the new list is not
                    // handed over.
                    if (!list.isSameAs(newPlaylist))
                        return;

                    int index = list.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(list.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem nowPlaying = audioService.getCurrentItem();

                        if (nowPlaying != null)
                        {
                            index = newPlaylist.indexOf(nowPlaying);

                            // Falls back to a URI match when the playing item itself is not found
                            // in the new list.
                            if (index == -1)
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new list's own cursor
                    // untouched.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The service's playback state is copied into the new list.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded lists replace the screen's
     * playlist, take the persisted modes, go to the service and redraw the list. NOT_LOADED falls
     * back to expansion, and an ERROR_EXPANDING status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old list; it is also true when the service holds no list.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The persisted modes win over whatever the loaded file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio272474_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved back through the manager after it is installed.
                    savePlaylistFile();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            }

            else if ("com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable stored list, the playlist is built again from resources.
                expandPlaylist();
            }

            else if ("com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // There is no save here, because the expansion request itself asked the manager to
                // save afterwards.
                Playlist expandedPlaylist = Audio272474_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }

            else if (!"com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant, because valueOf throws on
                // any other non-null string.
                String status = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus status2 = PlaylistStatus.valueOf(status);

                    switch (status2)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static setCurrentPlaylist before starting the
     * SAVE service, so the service finds the list it should write.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.action.SAVE", null, this, Audio272474_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio272474_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds a named playlist shell with the current modes, registers it with the manager and
     * starts EXPAND, passing the resource array ids the manager fills it from. The manager saves
     * the result and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272474_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio272474/playlist_748147_341420_272474";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist newPlaylist = expander.build();

        Audio272474_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272474_track_files);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272474_track_titles);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272474_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272474_track_types);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner is stopped by the EXPANDED broadcast or by an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the stored playlist if it is no older than ageThreshold
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ageThreshold)
    {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.action.LOAD", null, this, Audio272474_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", ageThreshold);

        startService(intent);
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Shows the playlist in the list. It creates the adapter on first use and otherwise swaps the
     * adapter's playlist. It then restores the saved scroll position and runs any pending
     * autoplay, with the same idle-or-other-playlist rule as the service connection.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272474));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // The scroll position saved by savePlaylistPosition, or 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                    playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state name and current index, in this activity's private preferences.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs2 = getPreferences(Context.MODE_PRIVATE);

            if (prefs2 != null)
            {
                SharedPreferences.Editor editor = prefs2.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // The state is stored as its constant name, and the current index may be
                        // -1 when nothing is selected.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from the activity-private file that getPreferences uses
     * for scroll and player state.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs2 = getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", Context.MODE_PRIVATE);

        return prefs2;
    }

    /**
     * Reads the persisted mode, or SEQUENTIAL when unset; valueOf throws on a stored name that
     * matches no constant. The playlist and the service are consulted only if the preferences
     * object is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs2 = getPrefs();

        if (prefs2 != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs2.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same lookup for the repeat mode, with OFF when unset.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs2 = getPrefs();

        if (prefs2 != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs2.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Binds to the playback service unless a binding exists or is pending; BIND_AUTO_CREATE
     * creates the service if needed. It then registers the three receivers and draws the idle bar
     * until the connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;

            Intent serviceIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The filters list exactly the actions the receivers dispatch on; an action missing here
        // never reaches onReceive.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio272474.AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio272474.SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio272474.PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The info dialog's view
     * is kept in trackInfoView because onPrepareDialog and onSaveInstanceState read it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }};

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }};


                // OK and cancel both clear showingTrackInfo, so a later save does not restore a
                // closed dialog.
                d = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, okListener)
                    .setOnCancelListener(cancelListener)
                    .create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate, because the info tasks report no progress to this dialog.
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling the progress dialog cancels the task and removes the dialog, so the
                // next request builds a fresh one and its preparation starts a new fetch.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });

                d = pd;

                break;
            }

            default:
            {
                d = super.onCreateDialog(id);
                break;
            }
        }

        return d;
    }

    /**
     * Runs on each showDialog, including when managed dialogs are restored after recreation. The
     * info dialog is filled from the trackInfo fields, and the progress dialog starts fetching
     * info for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Each section follows the same rule: heading, rule line and text are shown when
                // the value is non-empty, and all three are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null)
                    {
                        String title = trackInfoTitle;

                        if (title == null || title.length() == 0)
                        {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleView.setText(title);
                    }

                    View heading = null;
                    View bar = null;
                    TextView textViewTemp = null;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    bar = trackInfoView.findViewById(R.id.artist_line);
                    textViewTemp = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);

                        if (textViewTemp != null)
                        {
                            textViewTemp.setText(trackInfoArtist);
                            textViewTemp.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (bar != null)
                            bar.setVisibility(View.GONE);

                        if (textViewTemp != null)
                            textViewTemp.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    bar = trackInfoView.findViewById(R.id.album_line);
                    textViewTemp = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);

                        if (textViewTemp != null)
                        {
                            textViewTemp.setText(trackInfoAlbum);
                            textViewTemp.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (bar != null)
                            bar.setVisibility(View.GONE);

                        if (textViewTemp != null)
                            textViewTemp.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    bar = trackInfoView.findViewById(R.id.year_line);
                    textViewTemp = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);

                        if (textViewTemp != null)
                        {
                            textViewTemp.setText(trackInfoYear);
                            textViewTemp.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (bar != null)
                            bar.setVisibility(View.GONE);

                        if (textViewTemp != null)
                            textViewTemp.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    bar = trackInfoView.findViewById(R.id.shoutcast_line);
                    textViewTemp = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);

                        if (textViewTemp != null)
                        {
                            textViewTemp.setText(trackInfoShoutcast);
                            textViewTemp.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (bar != null)
                            bar.setVisibility(View.GONE);

                        if (textViewTemp != null)
                            textViewTemp.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    bar = trackInfoView.findViewById(R.id.description_line);
                    textViewTemp = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);

                        if (textViewTemp != null)
                        {
                            textViewTemp.setText(trackInfoDescription);
                            textViewTemp.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posted so the saved offset is applied after layout, when the
                                // description's height is known and that scroll position can be
                                // reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (bar != null)
                            bar.setVisibility(View.GONE);

                        if (textViewTemp != null)
                            textViewTemp.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                AudioItem item = pendingItem;

                if (item != null)
                {
                    // Live streams use StreamInfoTask2, unless the same URI failed last time; in
                    // that case the dialog opens at once with empty metadata.
                    if (item.type.isLiveStream())
                    {
                        // Stream
                        if (isNewBadHtml(item.uri))
                        {
                            pendingItem = item;

                            StreamInfoTask2.ResultListener responseHandler = new StreamInfoTask2.ResultListener() {

                                @Override
                                public void onResult(StreamMetadata result)
                                {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String html, int code)
                                {
                                    // Recording the failing URL makes the next request for the
                                    // same stream skip the network. The value survives recreation
                                    // under the "LastBad7Html" key. The task then delivers
                                    // StreamMetadata.empty() to onResult, which shows the dialog.
                                    lastBadHtml = item.uri;
                                }
                            };

                            // Stored so the dialog's cancel listener and onDestroy can stop it.
                            StreamInfoTask2 task = new StreamInfoTask2(responseHandler);

                            metadataTask = task;

                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        // For other tracks, asset tracks are read by AssetInfoTask from an asset
                        // descriptor and everything else by StreamInfoTask from the URI; both
                        // report to the listener below.
                        pendingItem = item;

                        TrackInfoListener responseHandler = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo result)
                            {
                                // A null result means the tags could not be read.
                                if (result == null)
                                {
                                    handleTaskError(getString(R.string.unable_to_get_track_info));
                                    return;
                                }

                                // The task references are cleared before posting, so a cancel that
                                // arrives in the meantime finds no task to cancel.
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    // Posted to the UI-thread handler, because the dialog calls
                                    // must run on the thread that created the dialogs.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = result.title;
                                            trackInfoArtist = result.artist;
                                            trackInfoAlbum = result.album;
                                            // An empty year means none and hides the year row.
                                            trackInfoYear = result.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            private void handleTaskError(String errorMsg)
                            {
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            showToast(errorMsg);
                                        }
                                    });
                                }
                            }
                        };

                        // Example path: folder "audio" and URI "a.mp3" open the asset
                        // "audio/a.mp3", while an empty or null folder opens the URI as it is.
                        if (item.isAsset())
                        {
                            // Asset
                            AssetInfoTask task;

                            metadataTask = task = new AssetInfoTask(responseHandler);

                            try
                            {
                                String fileName = item.uri;

                                String folderName = playlist != null ? playlist.folder : null;

                                if (folderName != null && !"".equals(folderName))
                                    fileName = folderName + "/" + fileName;

                                AssetFileDescriptor afd = getAssets().openFd(fileName);

                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            showToast(item.uri + "\n\nError getting track info.");

                                            trackInfoTitle = item.title;
                                            trackInfoArtist = item.artist;
                                            trackInfoAlbum = item.album;
                                            trackInfoYear = item.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(responseHandler);

                            metadataTask = task;

                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With nothing pending, the progress dialog is removed at once; the removal is
                    // posted so it happens after the current preparation finishes.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Shows stream info. It clears the pending fetch, then on the UI thread closes the progress
     * dialog and fills the dialog fields. Artist, album and year are emptied, so only the title,
     * the statistics and the description appear.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";

                    // Metadata is compared by reference with StreamMetadata.empty(); that value
                    // counts as no data, and only the item title is shown.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String crlf = System.getProperty("line.separator");

                        // Example: item "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status reads as online; the listener counts and the bitrate
                        // follow on separate lines.
                        shoutcastInfo += (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crlf;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf;
                        shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                }
            });
        }
    }

    /**
     * Checks the submenu entries matching the persisted modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

        if (shuffle != null)
        {
            SubMenu shuffleMenu = shuffle.getSubMenu();

            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);

        if (repeat != null)
        {
            SubMenu repeatMenu = repeat.getSubMenu();

            if (repeatMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = repeatMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu and shows share as an always-visible action when enabled. It keeps
     * refresh only for expandable playlists and replays a spinner requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle entries return handled false, so super also receives them after the mode change;
     * repeat entries do so only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String track2Text = "";

                // With a loaded track, the share text uses the service's now-playing text and
                // skips the no_track placeholder; remote tracks also add their URI.
                if (audioService != null && audioService.hasTrack())
                {
                    String txt = audioService.getNowPlayingText();

                    if (txt == null || txt.length() == 0 || txt.equals(getString(R.string.no_track)))
                        txt = "";
                    else
                        txt = getString(R.string.listening_to, txt);

                    track2Text = txt;

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote())
                    {
                        if (track2Text.length() > 0)
                            track2Text += " ";

                        track2Text += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    track2Text = buildListeningText(playlist.getCurrentItem());
                }

                if (track2Text.length() == 0)
                    track2Text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track2Text);

                startActivity(intent);

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent2);
                }

                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;

                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;

                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.refresh:
            {
                // Saves the scroll position first so the rebuilt list can return to it.
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            default:
                handled = false;
                break;
        }

        if (handled)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Shows the progress action view on the refresh item. If the item does not exist yet, the
     * request is remembered and onCreateOptionsMenu applies it.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Removes the progress action view and forgets any remembered request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshAnimating = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adContainer);
    }

    /**
     * Cancels the info fetch and the blink timer and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        if (blinkTimer != null)
            blinkTimer.stop();

        audioService = null;

        super.onDestroy();
    }

    private int primaryIconColor = 0xdfffffff;  // 87% white
    private int secondaryIconColor = 0xdfffffff;  // 87% white
    private int toolbarColor;

    /**
     * Sets the icon and text colors for the controls. A color of -1 derives the primary color from
     * the toolbar theme attribute. The secondary color is derived from that theme relative to the
     * primary, and it stays equal to the primary when the attribute is missing.
     */
    private void applyThemeColors(int color)
    {
        if (color != -1)
            primaryIconColor = color;
        else
        {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resId != 0)
            {
                primaryIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        }

        secondaryIconColor = primaryIconColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resId != 0)
        {
            secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryIconColor);
        }

        ImageView iv = null;

        iv = (ImageView)findViewById(R.id.play);

        if (iv != null)
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.pause);

        if (iv != null)
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(primaryIconColor);

        tv = (TextView)findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(primaryIconColor);

        iv = (ImageView)findViewById(R.id.prev);

        if (iv != null)
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.next);

        if (iv != null)
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_shuffle);

        if (iv != null)
            iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_repeat);

        if (iv != null)
            iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);

        if (tv != null)
            tv.setTextColor(primaryIconColor);
    }

    /**
     * A toolbar color other than -1 paints the control strip, and the swatch's secondary color
     * becomes the icon color passed to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout controlArea = (LinearLayout)findViewById(R.id.music_controls);

            if (controlArea != null)
                controlArea.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(secondaryColor);
    }

    /**
     * Sets up views and listeners, restores dialog and refresh state, and then gets a playlist.
     * The list is either built from resources right away or requested from the manager when it
     * needs loading. When the manager is already busy, nothing new is requested, and the result
     * arrives through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272474_activity_title);

        ViewStub musicControlsContainer = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsContainer != null)
        {
            musicControlsContainer.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated layout keeps its own root id.
            musicControlsContainer.setInflatedId(-1);

            View inflatedView = musicControlsContainer.inflate();

            if (inflatedView == null)
            {
                musicControlsContainer.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton b = (ImageButton)findViewById(R.id.prev);

        if (b != null)
            b.setOnClickListener(this);

        b = (ImageButton)findViewById(R.id.next);

        if (b != null)
            b.setOnClickListener(this);

        ImageButton ibShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (ibShuffle != null)
            ibShuffle.setOnClickListener(this);

        ImageButton ibRepeat = (ImageButton)findViewById(R.id.indicator_repeat);

        if (ibRepeat != null)
            ibRepeat.setOnClickListener(this);

        // The recycler and its layout manager must exist before refreshPlaylistView uses them
        // below.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getThemeColor(this);

        // These local copies shadow the field and decide the load age below.
        boolean showingTrackInfo = false;
        boolean showingTrackInfoDeferred = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingItem = item;
            // A restored pending item means the progress dialog will be restored and will restart
            // its fetch.
            showingTrackInfoDeferred = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // Track to play once the playlist and the service are ready, or -1 when the extra is
            // absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean startedByNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio272474_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272474_track_types, R.array.Audio272474_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                long ageThreshhold = 0;

                // Normally a stored playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms old is
                // accepted; with an info dialog shown or pending, the threshold is 0 instead.
                if (!showingTrackInfo && !showingTrackInfoDeferred)
                    ageThreshhold = 24 * 60 * 60 * 1000;

                loadPlaylist(ageThreshhold);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio272474/playlist_748147_341420_272474";
                // fromResources returns the builder to use, so its result replaces expander before
                // the remaining fields are set.
                expander = expander.fromResources(this, R.array.Audio272474_track_files, R.array.Audio272474_track_titles, R.array.Audio272474_track_descriptions, R.array.Audio272474_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start while the manager is busy, the expandable flag is computed
                // without requesting anything new.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272474_track_types, R.array.Audio272474_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio272474_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adContainer);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * Display rotation read in onCreate, and -1 until then.
     */
    private int displayRotation = -1;
}
