/*
 * Runs an audio playlist screen: a scrolling list of tracks plus a control bar with play, pause,
 * previous, next, shuffle, repeat, a seek bar, time texts and a title line. It binds to
 * AudioService in onStart and unbinds in onStop, and keeps its controls current from the local
 * broadcasts that AudioServiceReceiver handles, ignoring them while the service plays some other
 * playlist. When the track list is expandable, Audio272479_PlaylistManager loads, expands and
 * saves it as JSON, passing the Playlist object through its static last-playlist holder and
 * reporting back to PlaylistManagerReceiver. Otherwise the list is built at once from resource
 * arrays. Repeat and shuffle modes live in shared preferences and are re-applied to every new
 * playlist. Long-pressing a row offers track info, which is fetched in the background and then
 * shown in a dialog, along with ringtone, notification and alarm setting behind a chain of
 * permission checks, sharing, and cache actions.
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

public class Audio272479 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids passed to showDialog/removeDialog and switched on in onCreateDialog and onPrepareDialog;
     * DIALOG_PROGRESS is shown while track info is fetched and DIALOG_TRACK_INFO then displays the
     * result.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS = 3;

    private static boolean initialFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR actions sent
     * after setRingtoneFromItem starts SetRingtoneService; its body compares the action and
     * changes no state for either outcome.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playback broadcasts from the audio service while the activity is started, and maps
     * each state or text change onto the control bar and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Also returns while audioService is still null before binding, and whenever the
            // service is playing a playlist other than this one, so another screen's playback
            // never disturbs these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState playerState;
                String stateString = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant, so the service must always send a valid name.
                playerState = AudioService.PlaybackState.valueOf(stateString);
                switch (playerState) {
                    // A new track is loading: take its title from the service, show the pause
                    // button, and zero the seek bar and time, since the old track's position no
                    // longer applies.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // resetProgressDisplay also looks up the seek bar if it is null, so
                        // progress is zeroed even before refreshPlaybackUi has run.
                        resetProgressDisplay();
                        updateControls(false);
                        stopBlinking();
                        // If we don't have something more helpful to display, clear the
                        // trackTitle field.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // refreshPlaybackUi sets the seek bar maximum from the new duration and
                        // restarts the one-second progress updater, which the other states do not
                        // do.
                        refreshPlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updateControls(false);
                        // Paused playback is shown by blinking the current-time text until
                        // stopBlinking runs on the next state change.
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so each row's playing or paused marker
                // follows the service; playlistView is set in onCreate and assumed non-null here.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0, which resets both the bar and the text
                    // to the start.
                    int position = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // when the service is stopped and a real title is showing, matching the Stopped
                // case above; for example, text "Song" arriving after a stop while the title reads
                // "Old" shows an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState currentState = audioService.getState();
                        if (currentState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title; otherwise the current title stays.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles the manager service's results: it swaps in a loaded or expanded playlist, falls back
     * to expanding when nothing could be loaded, and stops the refresh spinner on expansion
     * results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.Audio272479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds one the same as the old UI playlist, meaning the service
                // should move to the new one too.
                boolean needPlaylistSynch = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read from preferences before the swap so the loaded playlist keeps the
                // user's current repeat and shuffle choice instead of whatever was stored with it.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                // The manager hands the playlist over through its static holder rather than the
                // broadcast intent; null means nothing usable arrived and the current list stays.
                Playlist newPlaylist = Audio272479_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // syncPlaylist carries over the service's current index and state and installs
                    // the playlist in the service when the two match.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    // A loaded playlist is written back at once; the expanded branch below does
                    // not do this here, because expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylist();
                    // Installs the playlist in the service and resets its start position,
                    // repeating what syncPlaylist did when the lists matched.
                    if (needPlaylistSynch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Redraws the control bar for the new playlist, and resumes the blinking time
                    // text when the service is paused on this playlist.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev341420.app748147.Audio272479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from the resource arrays through
                // the manager; expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev341420.app748147.Audio272479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needPlaylistSynch = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio272479_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    if (needPlaylistSynch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the spinner started by expandPlaylist
                // always stops once expansion finishes.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev341420.app748147.Audio272479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app748147.Audio272479.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Load and save errors leave the screen as it is; only an expansion error
                        // needs action, to stop the spinner that expandPlaylist started.
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    //
    // Brings the cache states of the playlist items in line with the files on disk and the
    // current playback state.
    //
    final class PlaylistCacheTask
            extends AsyncTask<Object, Boolean, Boolean>
    {
        /**
         * Must be set before execute; doInBackground and onPostExecute dereference it without
         * checks.
         */
        Audio272479 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // Becomes true when any cache flag or state is changed, so onPostExecute redraws the
            // list only when needed.
            boolean changedFlag = false;
            Boolean changedResult;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // autoCacheFlag comes from isOfflineEnabled and wifiOnlyFlag from isRetryEnabled.
                // When autoCacheFlag is false, every cached or downloaded file counts as missing,
                // so its flags are cleared below.
                boolean autoCacheFlag = CachePrefs.isOfflineEnabled();
                boolean wifiOnlyFlag = CachePrefs.isRetryEnabled();
                if (activity.audioService != null) {
                    // Update the live stream states.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is compared against
                    // AudioItem.empty() rather than null, so matches gets a non-null argument.
                    AudioItem nowPlaying = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    AudioItem audioItem;
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends the scan
                    // early.
                    for (int i=0; i < n && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(nowPlaying);

                            CacheItem cacheItem;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    // For offline files, make sure file actually
                                    // exists, otherwise remove it from the cache.
                                    boolean fileIsCached = (autoCacheFlag && isFileCached(activity, cacheItem.fileName));
                                    if (!fileIsCached) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changedFlag = true;
                                    }
                                }
                                else {
                                    // For downloaded items, check to see if the
                                    // corresponding file still exists.
                                    // If not, reset the cache state.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileIsCached = (autoCacheFlag && isFileCached(activity, cacheItem.fileName));
                                        if (fileIsCached) {
                                            activity.audioCacheService.setItemFlag(itemUri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changedFlag = true;
                                    }
                                }

                                // Read from the CacheItem fetched before the updates above; a
                                // queued item starts downloading only when wifiOnlyFlag is set and
                                // the item is cacheable and not a live stream.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (wifiOnlyFlag && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changedFlag = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused; a stopped service leaves its state
                            // untouched. This runs even when the cache holds no entry for the uri.
                            if (playingThisPlaylist && isCurrentItem) {
                                // Update the current playback item.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    changedFlag = true;
                                }
                                else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                        changedFlag = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Just update items in the cache queue.
                    AudioItem audioItem;
                    int n = activity.playlist.size();
                    for (int i=0; i < n && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    // For offline files, make sure file actually
                                    // exists, otherwise remove it from the cache.
                                    boolean fileIsCached = (autoCacheFlag && isFileCached(activity, cacheItem.fileName));
                                    if (!fileIsCached) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changedFlag = true;
                                    }
                                }
                                else {
                                    // For downloaded items, check to see if the
                                    // corresponding file still exists.
                                    // If not, reset the cache state.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileIsCached = (autoCacheFlag && isFileCached(activity, cacheItem.fileName));
                                        if (fileIsCached) {
                                            activity.audioCacheService.setItemFlag(itemUri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changedFlag = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The boxed result is handed to onPostExecute on the main thread.
            changedResult = new Boolean(changedFlag);
            return changedResult;
        }

        @Override
        protected void onPostExecute(Boolean changedFlag) {
            // A cancelled task or an unchanged cache causes no redraw.
            if (!isCancelled() && changedFlag) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Mirrors the text last passed to setTrackTitle; several handlers compare it with no_track to
     * decide whether a title may be overwritten. It is saved and restored as StatusText.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; null until the service
     * binds, and almost every handler checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistCacheTask cacheSyncTask;

    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied by
     * onPrepareDialog after a restart.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be visible; both dismiss paths of that dialog
     * clear it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched while DIALOG_PROGRESS is up; onPrepareDialog reads it
     * to choose a fetch task, and it is saved as GettingTrackInfo so a restart resumes the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoTask metadataTask;
    /**
     * Uri of the last stream whose status fetch reported an error; isNewBadHtml compares against
     * it so that stream is not fetched again. It is written from a task callback and read on the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list is expandable and so goes through the playlist manager; it controls
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start playback from track 0 once both the playlist and the service are ready; it
     * is cleared when acted on.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts it then.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the track list is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and the share fallback passes it
     * to getAppName.
     */
    int themeColor = -1;

    // Context menu group of the pending ringtone request; also used as the permission request code.
    private int pendingRingtoneType = -1;

    private int pendingTrackIndex = -1;
    private int toolbarColor;

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringResourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE    : stringResourceId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringResourceId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM       : stringResourceId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResourceId);
    }

    /**
     * Records the request, then sets the sound at once if storage write permission is held.
     * Otherwise it shows a rationale dialog or requests the permission directly, using the submenu
     * group as request code so onRequestPermissionsResult can tell ringtone, notification and
     * alarm apart.
     */
    private void ensureStoragePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.  If the user denied this permission
            // previously, show them an explanation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request the permission.  The result will be received in
                                        // onRequestPermissionsResult(int, String[], int[]).
                                        ActivityCompat.requestPermissions(Audio272479.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining or cancelling clears the pending request, so a
                                        // later permission result cannot act on it.
                                        pendingRingtoneType  = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType  = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed; request the permission.  The result
            // will be received in onRequestPermissionsResult(int, String[], int[]).
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }
        // Maps the submenu group onto a RingtoneManager type; any other group does nothing, and
        // the pending request is cleared either way.
        switch (ringtoneType) {
            case SUBMENU_RINGTONE    : setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case SUBMENU_NOTIFICATION: setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case SUBMENU_ALARM       : setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the string "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, restores the saved
     * scroll row, then handles auto-play. An index from the launch intent is played once if the
     * service is stopped or paused on another playlist; otherwise a pending request plays track 0
     * under the same condition.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272479));
        }
        else {
            PlaylistAdapter itemAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (itemAdapter != null) {
                itemAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preference file, separate from the named file
        // getPrefs returns; listIndex is written by savePlaylistState.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // With no pending request this returns before clearing the flag, which is already
                // false.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Seeds the manager's static holder with an empty playlist carrying the name, modes and owner
     * class, then asks the manager to fill it from the four resource arrays. The result comes back
     * as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING makes the manager store it in the JSON file
     * as well.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.mivorio.dev341420.app748147.Audio272479.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio272479_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio272479/playlist_748147_341420_272479";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio272479_PlaylistManager.setLastPlaylist(expander.build());
        localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272479_track_files);
        localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272479_track_titles);
        localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272479_track_descriptions);
        localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272479_track_types);
        localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
                "Audio272479_playlist.json");
        localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        startRefreshAnimation();
    }

    /**
     * If the refresh item exists, its action view becomes an indeterminate progress bar; if not,
     * refreshAnimating records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        MenuItem refreshItem = refreshMenuItem;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        } else {
            // The menu is not ready yet; start the animation once it is.
            refreshAnimating = true;
        }
    }

    /**
     * Clearing the action view restores the item's icon; refreshAnimating is cleared too, so a
     * deferred start is dropped.
     */
    private void stopRefreshAnimation() {
        MenuItem refreshItem = refreshMenuItem;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, read by getRepeatMode and
     * getShuffleMode and written by their setters.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist is put in the manager's static holder before the service starts, so the SAVE
     * request finds the playlist to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272479.PlaylistManager.action.SAVE",
                null, this, Audio272479_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272479_playlist.json");
        Audio272479_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, where -1 (no such row) becomes 0, plus the playlist's
     * playback state and current index. commit writes synchronously so the values exist before the
     * activity goes further into the background.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private boolean alarmMenuEnabled = true;
    private int autoPlayTrackIndex = -1;
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Moves the service's position onto a new playlist and hands it to the service. If the service
     * playlist is identical to the UI playlist, only the state is copied; if it is a different
     * list entirely, nothing is installed. Otherwise the service's index is reused when it still
     * points at the service's current item, or that item is looked up in the new list by value,
     * then by uri. For example, if index 3 no longer holds the playing item and the item is found
     * at 5, the new list's current index becomes 5.
     */
    private void syncPlaylist(Playlist playlist1) {
        Playlist playlist2;
        if (audioService != null && playlist1 != null) {
            if ((playlist2 = audioService.getPlaylist()) != null) {
                Playlist.checkState();
                if (!playlist2.isIdenticalTo(playlist)) {
                    if (!playlist2.isSameAs(playlist1))
                        return;
                    int n = playlist2.getCurrentIndex();
                    if (n == -1 ||
                            !AudioItem.areSame(playlist2.getItem(n), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            n = playlist1.indexOf(audioItem);
                            if (n == -1) {
                                n = playlist1.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            n = -1;
                        }
                    }
                    // -1 or any out-of-range result leaves the new playlist's current index as it
                    // was.
                    if (playlist1.isValidIndex(n)) {
                        playlist1.setCurrentIndex(n);
                    }
                }
                // The service's state is copied even for an identical list, so rows show the real
                // playing or paused state.
                playlist1.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist or the lists match; the new playlist
            // replaces the service's and playback restarts from position 0.
            audioService.setPlaylist(playlist1);
            audioService.startPosition = 0;
        }
    }

    /**
     * A null or empty name, or no bound cache service, counts as not cached; otherwise the cache
     * service turns the name into a path that is checked on disk.
     */
    private static boolean isFileCached(Audio272479 audio272479, String path) {
        if (audio272479.audioCacheService == null || path == null || path.length() <= 0) {
            return false;
        }
        File file = new File(audio272479.audioCacheService.getPath(path));
        return file.exists();
    }

    /**
     * These setters look up their view once and keep it; onStop and playTrack null some of these
     * fields so later calls look them up again.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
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

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text is still saved and
        // compared against.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Reports no telephony only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a null
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The single test for "the service is playing our list", used to gate controls, receivers and
     * seeking.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The stored name wins and defaults to OFF, so the fallbacks below run only when no
     * preferences object is returned. A stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(s);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null){
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same rule as getRepeatMode with PLAYLIST_MODE and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(s);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null){
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Before Android M the write-settings permission is granted at install, so this is true; from
     * M on, the user must allow it in system settings.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the request and offers to open the system write-settings screen for this package.
     * The screen is started with request code 50, and onActivityResult continues to the storage
     * permission check when the user returns.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev341420.app748147"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType  = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType  = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons, telling them apart by the which argument; back or
     * outside taps go to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The request code is the submenu group recorded by ensureStoragePermission. On a grant the
     * pending track gets that sound; a denial does nothing. The pending pair is cleared for every
     * code, including those passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SUBMENU_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user has allowed the permission.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SUBMENU_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user has allowed the permission.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SUBMENU_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user has allowed the permission.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType  = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272479_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * True only for a non-null uri that differs from the last failed one; for example, after "a"
     * failed, "a" gives false and "b" gives true, so only "b" is fetched.
     */
    private boolean isNewBadHtml(String badHtml) {
        boolean result = false;
        if (badHtml != null) {
            if (!badHtml.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A null or empty result shows only the item's title, and StreamMetadata.empty() is compared
     * by reference. Example: item "Radio" with song "Tune" gives "Radio", a blank line, then
     * "Tune". Artist, album and year come from a file's tags (cleared without them), and the
     * description comes from the item.
     */
    private void populateTrackInfo(AudioItem item, StreamMetadata md, TrackInfo tags) {
        if (md != null && md != StreamMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            String arg;
            if (md.getSongTitle().length() > 0) {
                arg = item.title + lineSep + lineSep + md.getSongTitle();
            }
            else {
                arg = item.title;
            }
            trackInfoTitle = arg;
            // A non-zero status reads as online; the listener, peak, maximum and bitrate lines
            // follow, one per line.
            arg = getString(md.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, md.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, md.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, md.bitrate);
            trackInfoShoutcast = arg;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the running task and pending item first, so a later restart does not fetch again,
     * then posts the dialog change through the handler: the progress dialog is removed, the fields
     * are filled, the scroll resets to the top and the info dialog opens.
     */
    private void showPendingTrackInfo(final AudioItem item, final StreamMetadata metadata, final TrackInfo tags) {
        metadataTask = null;
        pendingItem = null;
        Handler handler1 = handler;
        if (handler1 != null) {
            handler1.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    populateTrackInfo(item, metadata, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // Toolbar objects.
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Playlist objects.
    private Playlist playlist;
    private PlaylistLoader playbackHelper;

    /**
     * The pause button is visible only while playing and while the service holds this playlist; in
     * every other case the play button shows. For example, updateControls(true) while another
     * playlist plays still shows play.
     */
    private void updateControls(boolean playing) {
        boolean playIsVisible = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playIsVisible) {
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
            if (playIsVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Looked up again by refreshPlaybackUi and nulled in onStop; progressUpdater stops
     * rescheduling once it is null.
     */
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; used to change
     * dialogs outside the dialog callbacks.
     */
    private final Handler handler = new Handler();

    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The timer is stopped only when the time view is known; the text is then made visible so a
     * stop never leaves it hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick shows or hides the time text and flips blinkVisible, so consecutive ticks
     * alternate.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    /**
     * Shows the service position, with -1 meaning no position and shown as 0:00, and reposts
     * itself every 1000 ms while the service plays. It stops once playback stops, the seek bar is
     * nulled, or the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * SEQUENTIAL shows the shuffle icon tinted with the secondary color; SHUFFLE keeps the current
     * drawable and tints it with the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int iconColor;
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = secondaryIconColor;
                    break;
                }
                case SHUFFLE: {
                    iconColor = primaryIconColor;
                    break;
                }
                default: {
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon. The filter set at
     * the end decides the color: secondary for OFF, primary otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int iconColor;
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeatMode) {
                case OFF: {
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = secondaryIconColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    iconColor = primaryIconColor;
                    break;
                }
                case ONE_TRACK: {
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = primaryIconColor;
                    break;
                }
                default: {
                    indicatorView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the UI playlist, the indicator and preferences, in that
     * order. A null or empty message means no toast, which the options-menu items use.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffles the UI playlist, then sets the mode on the service playlist and shuffles it only
     * when its order differs from the UI list's. The local variable below shadows the field, so
     * this.playlist is the UI list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (playlist.hasSameOrder(this.playlist)) {
                        // Service playlist has the same order as the UI playlist, so no need to create new random order.
                    }
                    else {
                        playlist.shuffle();
                    }
                }
                else {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A single Toast is reused, so rapid taps replace the text instead of queuing several toasts.
     */
    private Toast toast = null;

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
     * -1 means take the primary color from the toolbar_theme attribute; when that attribute is 0,
     * the primary color keeps its previous value. The secondary color is derived from the primary
     * one through the same theme, or equals it without one. Buttons, title and times get the
     * primary color, and the shuffle and repeat indicators the secondary one.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                primaryIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        }
        else {
            primaryIconColor = swatchColor;
        }
        secondaryIconColor = primaryIconColor;
        int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr),
                    primaryIconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryIconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream; a ringtone also needs telephony. If all pass,
     * SetRingtoneService is started with the item, the playlist folder and the type, and each
     * failure shows its own long toast.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else {
            Playlist activePlaylist = playlist;
            if (activePlaylist != null) {
                AudioItem audioItem = null;
                if (activePlaylist.isValidIndex(trackIndex)) {
                    audioItem = activePlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);
                        intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Binding results for AudioService: the service object arrives through the binder's reference
     * and may be null.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service connection is lost; only the flag is cleared.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The UI is refreshed first so the bar reflects the service, then the paused state
            // resumes blinking.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            // Update the playlist if needed.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service gets this playlist without auto-resume. A matching service
                    // playlist is adopted so UI and service share one object and the adapter shows
                    // the service's current state.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // playlistView is set in onCreate before any binding, so it is assumed
                        // non-null here.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A launch index plays only if the service is stopped or paused on another
                    // list; a pending request plays track 0 unconditionally. Both requests are
                    // cleared.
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
            }
            updateIndicators();
        }
    };

    /**
     * Looks up the seek bar afresh and, when the service holds this playlist, enables it and fills
     * duration, position, totals and possibly the title, then restarts progress updates. In every
     * other case the bar, times and title reset to no_track and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no meaningful title is shown, so an
                    // error message set earlier survives a refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Set current position and call for progress updates.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from the updater's setProgress calls, which
                        // would otherwise seek back on every tick. The time text follows the drag
                        // even when nothing is seeked.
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
                // Reached only when audioService is non-null, checked above.
                updateControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Selects the track and, when the adapter has it and the service exists, installs the playlist
     * and sends a play intent with the index. trackTitleView is nulled so the next title update
     * finds the view again. If the connection had dropped, it rebinds and lets onServiceConnected
     * refresh the UI; with no service nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up controls and the list, restores dialog and title state, then either builds the
     * playlist from resources or has the manager load it, skipping both when the manager is
     * already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272479_activity_title);

        // The controls are inflated into the stub; if inflation returns nothing, the stub is
        // hidden.
        ViewStub audioControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsView != null) {
            audioControlsView.setLayoutResource(R.layout.music_controls);
            audioControlsView.setInflatedId(View.NO_ID);
            View inflatedView = audioControlsView.inflate();
            if (inflatedView == null) {
                audioControlsView.setVisibility(View.GONE);
            }
        }

        // Set up toolbar buttons.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row size does not change the list's size, so RecyclerView can skip relayouts when the
        // data changes.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        boolean trackInfoSavedFlag;
        if (savedInstanceState != null) {
            // trackInfoSavedFlag becomes true when the info dialog was open or a fetch was
            // pending, which later makes the playlist load pass a max age of 0.
            trackInfoSavedFlag = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoSavedFlag;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoSavedFlag = true;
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
                // setTrackTitle restores the text and also refills statusText.
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoSavedFlag = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a valid index is played once the service and
            // playlist are ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Starting a second load while the manager is busy would race it; in that case only the
        // flags and the spinner are set.
        if (!Audio272479_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272479_track_types,
                    R.array.Audio272479_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally 24 * 60 * 60 * 1000 = 86400000 ms, one day, is passed as the max age; 0
                // is passed when track info was showing or being fetched before the restart.
                long maxAge = !showingTrackInfo && !trackInfoSavedFlag ? 24 * 60 * 60 * 1000L : 0L; // milliseconds in one day
                startPlaylistLoad(maxAge);
            }
            else {
                // A list that is not expandable is built here from the four resource arrays
                // without the manager, so refreshPlaylistView can show it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio272479/playlist_748147_341420_272479";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio272479_track_files, R.array.Audio272479_track_titles,
                        R.array.Audio272479_track_descriptions, R.array.Audio272479_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after a restart they came from the bundle
                // above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272479_track_types, R.array.Audio272479_track_files);
            }
            if (Audio272479_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 uses the theme's toolbar colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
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
            }

            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled here; the task and pending item are
                        // cleared so nothing restarts it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section's heading, divider and text are shown together only when the value
                // is non-empty; otherwise all three are hidden. A missing title shows
                // track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Scroll to the correct position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text; scrolling earlier would have no height to move within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;
                // With no item the dialog cannot be removed while it is being prepared, so the
                // removal is posted.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                else if (item.type.isLiveStream()) {
                    // A stream that failed before skips the network fetch and shows the title and
                    // description at once with empty metadata.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2.ResultListener receiver = new StreamInfoTask2.ResultListener() {
                            public void onResult(StreamMetadata md) {
                                showPendingTrackInfo(item, md, null);
                            }

                            // onError runs before onResult, so lastBadHtml is set before the
                            // dialog opens.
                            public void onError(String message, int code) {
                                // Remember the stream so its status page isn't fetched again.
                                // onResult follows with StreamMetadata.empty().
                                lastBadHtml = item.uri;
                            }
                        };
                        StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(receiver);
                        metadataTask = streamInfoTask2;
                        streamInfoTask2.execute(new String[]{item.uri});
                    }
                    else {
                        showPendingTrackInfo(item, StreamMetadata.empty(), null);
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoListener receiver = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo info) {
                            showPendingTrackInfo(item, StreamMetadata.empty(), info);
                        }
                    };
                    // Asset files are read through a file descriptor; a non-empty playlist folder
                    // is prefixed, so folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                        metadataTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                filename = audioFolder + "/" + filename;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        // Files that are not assets are fetched by uri with StreamInfoTask, and
                        // both branches report through the same listener.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(receiver);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onPause()  {
        super.onPause();
        // Saved on every pause so the scroll row and current track survive if the process ends
        // while in the background.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)  {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            // The pending item is stored only when present, matching the null check onCreate makes
            // on restore.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key spelling must match the one onCreate reads back.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it shows; otherwise no scroll is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Routes the control-bar buttons; play, pause and stop go to the service as intents. Previous
     * and next go to the service only when it holds this playlist, and otherwise just move the UI
     * list's cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play installs the UI playlist in the service and starts at its current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode, not on the icon.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming each new mode.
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
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any info fetch and drops the service reference before the base class tears down, so
     * late callbacks find null; the blinker is stopped so it no longer touches the time view.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as a row with no adapter position, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each context entry uses the action as its group id and the track index as its item id; an
     * item id of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case SUBMENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // showDialog triggers onPrepareDialog, which reads pendingItem to pick
                            // the fetch, so the field must be set first.
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS); // calls onPrepareDialog()
                        }
                    }
                    break;
                }
                case SUBMENU_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is needed before storage permission; without it
                        // the user is sent to system settings first, and onActivityResult resumes
                        // the chain.
                        if (canWriteSettings()) {
                            ensureStoragePermission(SUBMENU_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(SUBMENU_RINGTONE, itemId);
                        }
                    }
                    break;
                }
                case SUBMENU_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(SUBMENU_NOTIFICATION, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(SUBMENU_NOTIFICATION, itemId);
                        }
                    }
                    break;
                }
                case SUBMENU_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(SUBMENU_ALARM, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(SUBMENU_ALARM, itemId);
                        }
                    }
                    break;
                }
                case SUBMENU_SHARE: {
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // The built label is used when non-empty; otherwise the app name
                                // fills the listening_to text.
                                String formattedText = buildTrackLabel(audioItem);
                                if (formattedText.length() == 0)
                                    formattedText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, formattedText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Download-then-play: the PLAY intent carries the index, playlist id, manager
                // action prefix, title and a PendingIntent to reload the JSON playlist. It is
                // wrapped in a PendingIntent handed to the cache service. Each PendingIntent gets
                // its own id from IdGenerator.
                case 11: {
                    // Download the item and play it when done.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist targetPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                            if (targetPlaylist != null) {
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", targetPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio272479_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", itemTitle);
                            Intent playlistLoadIntent = Audio272479_PlaylistManager.createLoadIntent(this,
                                    "Audio272479_playlist.json");
                            intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

                            PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playTrackIntent != null) {
                                // A bound cache service queues the download directly; otherwise
                                // the cache service is started with a DOWNLOAD intent carrying the
                                // same autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, playTrackIntent);
                                }
                                else {
                                    Intent gotoIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    gotoIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
                                    gotoIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                                    gotoIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", playTrackIntent);
                                    startService(gotoIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(Audio272479.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download the item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Plain download with no autoplay, either through the bound service or
                            // through a started one.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // A download can only be cancelled through a bound cache service; otherwise
                    // nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when the item is the current track of the playlist
                    // the service is playing; for any other row they do nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    // Reset the playback position of the item.
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        // For the current track the service also seeks to 0; for any other track
                        // only the stored progress in the cache is reset. Rows are redrawn when
                        // either happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            positionReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete the downloaded file of the item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletion uses the bound cache service or, without one, starts it
                            // with a DELETE intent for the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    // Playlist context menu group ids.
    private final static int SUBMENU_RINGTONE = 1;
    private final static int SUBMENU_NOTIFICATION = 2;
    private final static int SUBMENU_ALARM = 3;
    private final static int SUBMENU_SHARE = 4;
    private final static int SUBMENU_TRACK_INFO = 6;

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; an album comes
     * between artist and year when present. A web uri is appended after a space. Without a title
     * the uri alone is used. A non-empty result is wrapped in the listening_to string; an empty
     * one is returned as is.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String itemName = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String label = trackTitle;
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String detail = label + " (";

                    if (hasArtist) {
                        detail += trackArtist;
                        if (hasAlbum) {
                            detail += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            detail += ", " + trackYear;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            detail += trackAlbum;
                            if (hasYear) {
                                detail += ", " + trackYear;
                            }
                        }
                        else if (hasYear) {
                            detail += trackYear;
                        }
                    }
                    label = detail + ")";
                }
                if (audioItem.isRemote()) {
                    itemName = (label.length() > 0 ? label + " " : label) + audioItem.uri;
                }
                else {
                    itemName = label;
                }
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    itemName = audioItem.uri;
                }
            }
        }
        return itemName.length() > 0 ? getString(R.string.listening_to, itemName) : "";
    }

    /**
     * Adds entries only for a valid index. Track info appears only when the item exists, and the
     * ringtone entry only when the device has telephony. Each entry carries the index as its item
     * id for onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemId)) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(SUBMENU_TRACK_INFO, itemId, 0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(SUBMENU_RINGTONE, itemId, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(SUBMENU_NOTIFICATION, itemId, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(SUBMENU_ALARM, itemId, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(SUBMENU_SHARE, itemId, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar when enabled and removed otherwise.
        if (shareActionEnabled) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; a spinner requested earlier starts
        // now that the item exists.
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
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu; anything not marked handled is passed to the base class. The
     * shuffle items leave result false, so the base class sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.share: {
                String formattedText = "";
                // Share text prefers the service's now-playing text, with the uri appended after a
                // space for remote items. Without a service track it uses the UI list's current
                // item, and with nothing at all it uses the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        formattedText = getString(R.string.listening_to, nowPlayingText);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (formattedText.length() > 0)
                            formattedText += " ";
                        formattedText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    formattedText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (formattedText.length() == 0)
                    formattedText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, formattedText);
                startActivity(sendIntent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
            default: {
                break;
            }
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int enabledItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selectedItem = subMenu.findItem(enabledItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int enabledItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        enabledItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        enabledItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        enabledItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem selectedItem = subMenu.findItem(enabledItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists reload. EXPANDED status re-expands, SAVED reloads with a one-day
        // max age (86400000 ms), and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272479_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000); // milliseconds in one day
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStartRequested stops a second bind while the first connection is still pending;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so they stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272479.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the service connects, so it first shows the reset state; onServiceConnected
        // refreshes again.
        refreshPlaybackUi();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272479.PlaylistManager.action.LOAD", null,
                this, Audio272479_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272479_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * On connection the cache service switches to the shared audio_cache.dat file, then preloads
     * this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            playbackHelper = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio272479_cache.dat");
        }
    };

    @Override
    protected void onStop()  {
        // An expandable list is saved unless the manager is already saving. The cache task is
        // cancelled, and the service is unbound only when bound or requested, since unbindService
        // throws for a connection that was never bound.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio272479_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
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
        // Views are nulled so they are looked up again after the next start; a null seekBar also
        // ends progressUpdater's rescheduling.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()  {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textSwatchColor) {
        // -1 means no swatch, so the control bar keeps its background; the text swatch goes to
        // applyToolbarTheme, where -1 falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsBackground != null) {
                musicControlsBackground.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textSwatchColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. The result code is
        // ignored and the permission is checked again; when granted, the chain continues to the
        // storage check with the pending request.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRingtoneType  = -1;
                pendingTrackIndex = -1;
            }
            else if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
