/*
 * Runs an audio playlist screen: it builds or loads a playlist from bundled track arrays, lists it
 * in a RecyclerView, and drives a bound AudioService through start-service intents that carry a
 * track index. Loading, expanding and saving run in Audio272475_PlaylistManager, whose local
 * broadcasts PlaylistManagerReceiver turns into a new playlist shared with the service, while
 * AudioServiceReceiver mirrors playback onto the seek bar, time labels and buttons. Shuffle and
 * repeat modes live in shared preferences and are copied onto both playlists. Binding and
 * receivers follow onStart and onStop, so playlist and audioService may be null whenever callbacks
 * run.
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

public class Audio272475 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Builds the event name by lowercasing the short name and appending "_event", so "Audio" gives
     * "audio_event".
     */
    private static String getEventName()
    {
        String shortName = "Audio";

        return shortName.toLowerCase() + "_event";
    }

    private static boolean debugMode = true;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. PROGRESS_DIALOG
     * starts a metadata lookup each time it is prepared, and that lookup ends by removing it and
     * showing TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * parked ringtone request. It is kept apart from the group ids 1 to 3, which serve as
     * runtime-permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu group IDs.
    private static final int GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids double as storage-permission request codes in
     * handleStoragePermission, so onRequestPermissionsResult switches on these same constants to
     * learn which sound type was asked for.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SHOW_TRACK_INFO = 6;
    private static final int GROUP_CACHE = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    /**
     * GROUP_PLAY and GROUP_PLAY_PAUSE share one branch that starts the chosen track. GROUP_PAUSE
     * and GROUP_STOP act only on the service's current track, and GROUP_RESTART also clears stored
     * progress for other tracks.
     */
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_PAUSE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_CLEAR_FILE = 19;

    /**
     * Name given to every playlist built here, both from resources in onCreate and by
     * expandPlaylist. PLAYLIST_FILENAME is the file the manager service loads from and saves to,
     * and it is also used to build the load intent for cached playback.
     */
    private static final String PLAYLIST_KEY = "Audio272475/playlist_748147_341420_272475";
    private static final String PLAYLIST_FILENAME = "Audio272475_playlist.json";

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share paths pass it to
     * AppInfo.getAppName for the fallback text.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * Preference file holding only REPEAT_MODE and PLAYLIST_MODE. List scroll position, player
     * state and current track go to the activity's own getPreferences file instead.
     */
    private final static String PREFS_NAME = "com.mivorio.dev341420.app748147.AudioActivity";

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Track info dialog contents, held in fields so onSaveInstanceState can store them and
     * onPrepareDialog can refill the dialog after recreation. showingTrackInfo is set when the
     * dialog opens and cleared when it is confirmed or cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Uri of the last live stream whose status lookup gave no metadata; hasChangedHtml compares
     * against it to skip a repeat lookup. It is saved across recreation under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info is being fetched and the task fetching it. Both are set while the
     * progress dialog is up and cleared by showTrackInfo, by cancelling the dialog and by
     * onDestroy. pendingItem is also saved, so after recreation the restored progress dialog
     * starts the lookup again.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed once, by
     * refreshPlaylistView or by the service connection, whichever has both a playlist and a
     * service first, and reset to -1 there.
     */
    private int autoPlayTrack = -1;
    /**
     * Group id and track position carried across permission prompts and the write-settings screen;
     * -1 in both means nothing is pending. Every prompt sets them first and every outcome resets
     * them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private Audio272475.PlaylistCacheTask cacheTask;
    /**
     * True when the track arrays describe a playlist the manager must expand. It decides whether
     * onCreate loads instead of building, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and clears it;
     * onCreate sets it false.
     */
    private boolean refreshPending;
    /**
     * Refresh action from the options menu; null until the menu exists or when refresh was
     * removed, which is why progress requests made earlier are parked in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Tracks the cache service binding; cacheConnection sets and clears it.
     */
    private boolean boundToCacheService;
    /**
     * Remembers a spinner request made before refreshItem existed, so onCreateOptionsMenu can
     * start it. It survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean retainingConfig;
    /**
     * Last text passed to setTrackTitle; comparing it with the no_track string tells whether a
     * real title is showing.
     */
    private String statusText;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reads REPEAT_MODE with OFF as default. The playlist and service fallbacks run only when
     * result is still null, which here happens only when getAudioPrefs returns null, since valueOf
     * never returns null. A stored value must be an exact RepeatMode constant name or valueOf
     * throws.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getAudioPrefs();

        if (null != settings)
        {
            String setting = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(setting);
        }

        if (null == result)
        {
            if (null != playlist)
                result = playlist.repeatMode;
            else if (null != audioService)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Applies the mode to the service and this playlist, redraws the indicator and commits it to
     * prefs, which getRepeatMode reads first, so the next read returns the new mode. A null or
     * empty toastMsg skips the toast; the options menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (null != audioService)
            audioService.setRepeatMode(mode);

        if (null != playlist)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Auto-save mode change in shared prefs.

        SharedPreferences settings = getAudioPrefs();

        if (null != settings)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (null != editor)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != toastMsg && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF both use the plain repeat icon
     * and differ only by tint: primaryColor when active, secondaryColor when off or unknown.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (null != imageView)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as getRepeatMode, with PLAYLIST_MODE as key and SEQUENTIAL as default; a
     * stored value must be an exact ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getAudioPrefs();

        if (null != settings)
        {
            String setting = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(setting);
        }

        if (null == result)
        {
            if (null != playlist)
                result = playlist.shuffleMode;
            else if (null != audioService)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Turning shuffle on reshuffles this playlist and then the service's playlist unless
     * hasSameOrder says both already share an order, so a shared playlist is not shuffled into two
     * different orders. Turning it off only stores the mode on both playlists and in prefs.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (null != playlist)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (null != audioService)
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (null != currentPlaylist)
            {
                currentPlaylist.shuffleMode = mode;

                // Shuffle the service's playlist unless it has the same tracks as this one.

                if (mode == Playlist.ShuffleMode.SHUFFLE &&
                        (null == playlist || !currentPlaylist.hasSameOrder(playlist)))
                    currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getAudioPrefs();

        if (null != settings)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (null != editor)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != toastMsg && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * SHUFFLE only retints the current drawable with primaryColor, while SEQUENTIAL and any other
     * mode reset the icon and tint it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (null != imageButton)
        {
            switch (mode)
            {
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Example: title "T", artist "A", year "Y" gives "T (A, Y)", followed by " " and the url when
     * shareable. Without a title only the url is used. A non-empty result is wrapped in
     * listening_to, and an empty one is returned as is.
     */
    private String describeTrack(AudioItem track)
    {
        String result = "";

        if (null != track)
        {
            String title = track.title;

            if (null != title && title.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                String details = "";

                if (hasArtist || hasAlbum || hasYear)
                {
                    details += title + " (";

                    if (hasArtist)
                    {
                        details += artist;

                        if (hasAlbum)
                            details += ", " + album;

                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details += album;

                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }

                    details += ")";
                }
                else
                {
                    details += title;
                }

                // Tracks for which isRemote is true get their uri appended after a space, so a
                // shared text can link to them; other tracks are described by title and tags only.
                if (track.isRemote())
                {
                    if (details.length() > 0)
                        details += " ";

                    details += track.uri; // Append url.
                }

                result = details;
            }
            else
            {
                // Without a title the uri alone is used; a null or empty uri leaves result empty,
                // so callers receive "" and fall back to the app name.
                String url = track.uri;

                if (null != url && url.length() > 0)
                    result = track.uri;
            }
        }

        // Wraps the description in the listening_to format string only when something was found.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Shows the indeterminate spinner in place of the refresh action. If the menu has not been
     * created yet the request is parked, and onCreateOptionsMenu starts it once refreshItem
     * exists.
     */
    private void showRefreshProgress()
    {
        if (null != refreshItem)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any parked spinner request, so a later menu creation
     * does not show a stale spinner.
     */
    private void hideRefreshProgress()
    {
        if (null != refreshItem)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);

        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. Only when the
     * service holds this playlist is the bar enabled and fed real values; otherwise everything
     * resets to zero and no_track and the list is redrawn. Values from getDuration and getPosition
     * go straight into setMax, setProgress and TimeFormatter.
     */
    private void updatePlaybackUi()
    {
        // Looked up again on each call because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (null != seekBar)
        {
            if (null != audioService && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Only set the title when none is shown yet.

                    if (null == trackTitleView || null == statusText ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the service knows no position, so the bar and clock show zero
                    // instead.
                    int progress = audioService.getPosition();

                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        progress = 0;
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    int durationMillis = audioService.getDuration();
                    setTotalTime((durationMillis != -1) ? TimeFormatter.format(durationMillis) : "0:00");

                    // Starts the one-second poll only while playing; progressUpdater reposts
                    // itself until playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each call. fromUser separates drags from the
                // setProgress calls made by the poll and broadcasts, so only real drags seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && null != audioService)
                        {
                            // Only seek when this playlist is the one the service plays.
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);

                            // Update current time on screen.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Reached when the service is unbound or plays another playlist, so controls show
                // an idle state even while another screen's track is playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                showTimeText();

                // Refresh the list so no track stays marked as playing.

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service holds this playlist, so a service playing another playlist still shows play here.
     * Buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean canPause = isPlaying && isCurrentPlaylistPlaying();

        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);

        if (null != playButton)
        {
            if (canPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (null != pauseButton)
        {
            if (canPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread. Pinned or downloaded
     * files are kept only while offline mode is on and the file exists, queued downloads restart
     * when retry is on, and playing marks move to the service's current track. activity must be
     * set before execute; the result tells onPostExecute whether to redraw.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio272475 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean playlistChanged = false;

            if (null != activity.playlist && null != activity.cacheService)
            {
                boolean shouldKeepCache = CachePrefs.isOfflineEnabled();
                boolean shouldResumeQueue = CachePrefs.isRetryEnabled();

                if (null != activity.audioService)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist each track is compared with an empty item instead, and
                    // isInProgress only counts together with isCurrentPlaylist, so no track here
                    // gets a playback mark.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;
                    int n = activity.playlist.size();

                    // isCancelled is checked per item so that onStop's cancel(true) ends the loop
                    // early.
                    while (i < n && !isCancelled())
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (null != item)
                        {
                            String url = item.uri;

                            boolean isInProgress = item.matches(currentTrack);

                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A pinned entry loses its pin when offline mode is off or its
                                // file is no longer on disk.
                                if (cacheItem.cached)
                                {
                                    boolean keepPinned = shouldKeepCache &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!keepPinned)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded but unpinned entry is pinned when it should be
                                    // kept and reset to NONE otherwise; either way its row
                                    // changes, so the list is marked for redraw.
                                    boolean keepFile = shouldKeepCache &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (keepFile)
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                    playlistChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (shouldResumeQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isInProgress))
                                {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one is stale, so it becomes STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its mark as it is.
                            if (isCurrentPlaylist && isInProgress)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);

                                    playlistChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }

                        i++;
                    }
                }
                else
                {
                    // Without a bound player only the pin and download checks run; queued
                    // downloads and playback marks are left untouched.
                    int j = 0;
                    int n = activity.playlist.size();

                    while (j < n && !isCancelled())
                    {
                        AudioItem item = activity.playlist.getItem(j);

                        if (null != item)
                        {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached)
                                {
                                    boolean keepPinned = shouldKeepCache &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!keepPinned)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean keepFile = shouldKeepCache &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (keepFile)
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                    playlistChanged = true;
                                }
                            }
                        }

                        j++;
                    }
                }
            }

            return playlistChanged;
        }

        @Override
        protected void onPostExecute(Boolean playlistChanged)
        {
            // Redraws only when something changed, the task was not cancelled and the list still
            // exists.
            if (!isCancelled() && playlistChanged && null != activity.recyclerView)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    // Whether the cache service has the named file on disk.
    private boolean isCachedFileAvailable(String fileName)
    {
        // Returns false for a missing service or a null or empty name without touching the disk;
        // otherwise the name is resolved to a path through the cache service.
        return null != cacheService && null != fileName && fileName.length() > 0 &&
                new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Creates the adapter on first use or swaps the current playlist into it, then scrolls to the
     * saved listIndex, 0 when none was saved. With a bound service it then consumes autoPlayTrack
     * or refreshPending, so a track queued before the playlist arrived is played once it does.
     */
    private void refreshPlaylistView()
    {
        if (null == recyclerView)
            return;

        if (null == recyclerView.getAdapter())
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this,
                            this, playlist, R.layout.audio_list_row_audio272475));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (null != adapter)
                adapter.setPlaylist(playlist);
        }

        // Restore playlist position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (null != prefs)
        {
            int firstVisibleItem = prefs.getInt("listIndex", 0);

            if (null != layoutManager)
                layoutManager.scrollToPosition(firstVisibleItem);
        }

        if (null != playlist && null != audioService)
        {
            // If there's an autoplay item, use it.
            if (autoPlayTrack >= 0)
            {
                // Play it if the service is preparing, or paused on another playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so this reads stopped, or paused on another playlist.
                // Example: service paused on this playlist and autoPlayTrack 3, so nothing plays
                // but autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);

                refreshPending = false;
            }
        }
    }

    /**
     * Decides whether a ringtone request goes straight to the storage check or first through the
     * system write-settings screen.
     */
    private boolean canWriteSettings()
    {
        boolean result = true; // Assume permitted pre M.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * True when no TelephonyManager is available or its phone type is not NONE. It hides the
     * ringtone menu entry and refuses ringtone requests on devices without phone hardware.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped; receivers and controls use it to decide whether the service's state
     * belongs to this screen.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The mode preference file shared by every instance of this screen.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Static, so all instances share one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created and registered in onStart, unregistered and nulled in onStop; the null check in
     * onStart prevents registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * playlist, reapply the saved modes, pass it to the service through indexBoundTrack and
     * redraw; LOADED also saves it and resumes the pause blink, EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding from the track arrays, and ERROR only stops the spinner
     * for expand errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String status;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            boolean playLoadedPlaylist;
            boolean playExpandedPlaylist;

            if ("com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the swap, from the playlist this screen showed: the service takes
                // the new playlist only if it holds none or holds the old one. Example: the
                // service plays another screen's playlist, so it is left alone.
                playLoadedPlaylist = null != audioService && (null == audioService.getPlaylist() ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Modes come from prefs, so they override whatever modes the loaded playlist
                // carries.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio272475_PlaylistManager.getCurrentPlaylist();

                if (null != newPlaylist)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    indexBoundTrack(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving straight after the load writes the reapplied modes back through the
                    // manager.
                    savePlaylist();

                    if (playLoadedPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // If we're paused, start blink timer.
                    if (null != audioService && isCurrentPlaylistPlaying() && audioService.getState()
                            == AudioService.PlaybackState.Paused)
                    {
                        if (null != blinker)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expanding shows the spinner and the result returns as PLAYLIST_EXPANDED or
                // ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                playExpandedPlaylist = null != audioService && (null == audioService.getPlaylist() ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio272475_PlaylistManager.getCurrentPlaylist();

                if (null != newPlaylist)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    indexBoundTrack(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playExpandedPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The expand was started with the spinner showing, so it stops here whether or not
                // a playlist came back.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra must hold a PlaylistStatus constant name, since valueOf throws for any
                // other string.
                status = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");

                if (null != status)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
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
     * Registered between onStart and onStop for the ringtone service's result actions; neither
     * branch acts on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Mirrors the service's broadcasts onto the controls, but only while the service holds this
     * playlist; every broadcast is dropped otherwise, so another screen's playback never changes
     * this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String nowPlaying;
            String error;

            if (!isCurrentPlaylistPlaying())
                return;

            AudioService.PlaybackState playState;

            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action))
            {
                // The extra must carry a PlaybackState constant name for valueOf to succeed.
                String stateName = intent.getStringExtra(Audio272475.EXTRA_STATE);
                intent.getIntExtra(Audio272475.EXTRA_PLAYER_TYPE, 0);

                playState = AudioService.PlaybackState.valueOf(stateName);

                switch (playState)
                {
                    // Preparing shows pause at once and zeros the clock before any duration is
                    // known.
                    case Preparing:
                        if (null != audioService)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        showTimeText();

                        if (null != seekBar)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        showTimeText();
                        break;

                    // Paused blinks the current time; the other states call showTimeText, which
                    // stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (null != blinker)
                            blinker.start();
                        break;

                    // The bar is looked up again because onStop may have cleared it.
                    case Stopped:
                        if (null == seekBar)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (null != seekBar)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        showTimeText();

                        // Clear a title that was set for a track.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    default:
                        // Ignore.
                        break;
                }

                // Row marks follow playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action))
            {
                if (null != seekBar)
                {
                    // The position shares units with the seek bar maximum set from getDuration, so
                    // it feeds both the bar and TimeFormatter unchanged.
                    int progress = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                nowPlaying = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. When the service is stopped while a real title is
                // showing, the text is blanked instead, matching the Stopped case that clears the
                // title.
                if (null == nowPlaying || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (null != audioService && audioService.getState() ==
                        AudioService.PlaybackState.Stopped && null != statusText &&
                        !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action))
            {
                error = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");

                if (null != error)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Extra names shared with the service's broadcasts and play intents.
     */
    protected static final String EXTRA_STATE =
            "com.mivorio.dev341420.app748147.extra.STATE";

    protected static final String EXTRA_PLAYER_TYPE =
        "com.mivorio.dev341420.app748147.extra.PLAYER_TYPE";

    /**
     * Asks the manager service to load the saved playlist file. maxAgeMillis is passed on
     * unchanged; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.action.LOAD", null,
                this, Audio272475_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, so a stream whose last lookup found
     * nothing is not fetched again; a null uri counts as unchanged.
     */
    private boolean hasChangedHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the pending lookup at once, then posts the dialog work to handler so it runs on the
     * main thread whatever thread the lookup reports from. Metadata adds the current song to the
     * title and fills the status block; without it the status block is empty and stays hidden.
     */
    private void showTrackInfo(final AudioItem track, final StreamMetadata metadata, final TrackInfo tags)
    {
        pendingTask = null;
        pendingItem = null;

        if (null != handler)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG); // Ensure progress dialog is dismissed.

                    if (null != metadata && metadata != StreamMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        boolean hasTitle = metadata.getSongTitle().length() > 0;

                        // Example: title "Radio X" with song "Tune" gives "Radio X", a blank line,
                        // then "Tune".
                        trackInfoTitle = hasTitle ? track.title + lineSeparator +
                                lineSeparator + metadata.getSongTitle() : track.title;
                        // A status of 0 reads as offline and any other value as online.
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        trackInfoShoutcast = status + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // These three come from a file's tags; without tags their dialog sections
                    // stay hidden.
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoYear = tags != null ? tags.year : "";

                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // A live stream that produced no metadata has its uri remembered, so the next
                    // info request for it skips the network lookup and shows title and description
                    // only.
                    if ((null == metadata || metadata == StreamMetadata.empty()) && track.type.isLiveStream() && hasChangedHtml(track.uri))
                        lastBadHtml = track.uri;
                }
            });
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
     * request is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.action.SAVE", null,
                this, Audio272475_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio272475_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Seeds the manager with a named playlist carrying the current modes but built without the
     * track arrays, then asks it to expand the four resource arrays into it and save afterwards.
     * The spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio272475_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio272475_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272475_track_files);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272475_track_titles);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272475_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272475_track_types);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio272475_activity_title);
    }

    /**
     * Cancels any running info lookup, drops the service reference and stops the blink timer
     * before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (null != pendingTask)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        if (null != blinker)
            blinker.stop();
        super.onDestroy();
    }

    /**
     * serviceBound turns true on connection. serviceBindRequested covers the gap between
     * bindService and the callback, so onStart does not bind twice and onStop still unbinds a
     * binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * All true here; they decide both which context entries are added and whether their handlers
     * act.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the toolbar share action, forced always visible with the share icon.
     */
    private boolean shareMenuOption = true;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistLoader cacheObserver;
    /**
     * Refreshed from PodcastPreferences in onStart; the intents built here send player type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static final String EXTRA_TRACK_INDEX =
            "com.mivorio.dev341420.app748147.extra.TRACK_INDEX";

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void indexBoundTrack(Playlist newPlaylist)
    {
        // Passes newPlaylist to the service, selecting the track the service is on. If the service
        // holds an equivalent playlist other than this screen's, its current track is found in
        // newPlaylist, first by item, then by uri. Example: service index 4 no longer matches its
        // current item, which is found at 7 in newPlaylist, so 7 becomes current.
        if (null != audioService && null != newPlaylist)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (null != servicePlaylist)
            {
                Playlist.checkState();

                // When the service's playlist isIdenticalTo the current one no mapping is done;
                // when it is not even isSameAs the new one, the method returns and leaves the
                // service alone.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when set and still pointing at the
                    // item the service reports as current.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (null != currentTrack)
                        {
                            trackIndex = newPlaylist.indexOf(currentTrack);

                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // A track not found, index -1, leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The new playlist takes over the service's playback state, which saveListState
                // later stores.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service holds no playlist, which gives it this one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * On connect it takes the service from the binder, syncs the controls and restarts the pause
     * blink, then reconciles playlists: an empty service gets this one, an equivalent one replaces
     * this screen's instance. Any autoplay or pending refresh is applied last, then the indicators
     * are redrawn from prefs.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // If we're paused, start blink timer.
            if (null != audioService && isCurrentPlaylistPlaying() && audioService.getState()
                    == AudioService.PlaybackState.Paused)
            {
                if (null != blinker)
                    blinker.start();
            }

            if (null != playlist && null != audioService)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (null == currentPlaylist || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(currentPlaylist))
                {
                    // Adopts the service's instance so index and state changes the service makes
                    // appear in this list directly.
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter)
                        ((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
                }

                // If there's an autoplay item, use it.
                if (autoPlayTrack >= 0)
                {
                    // As in refreshPlaylistView, a playing track is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    // Cleared even when nothing played, so a later refresh does not replay it.
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    // Unlike autoplay, a pending refresh starts track 0 without checking what the
                    // service is doing.
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it switches the cache service to its shared data file and preloads this screen's
     * own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            boundToCacheService = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Audio272475_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            boundToCacheService = false;
            cacheObserver = null;
        }
    };

    /**
     * Sets the playlist index even when nothing starts. The item is taken from the adapter, so a
     * missing adapter, an empty position or an unbound service leaves playback untouched.
     */
    private void playTrack(int position)
    {
        // Starts the playback service if necessary, then plays the given index of the playlist.
        if (null != playlist)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (null != adapter) ? adapter.getItem(position) : null;

        if (null != item && null != audioService)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The service was given this playlist just above, so the index in the intent refers to
            // it.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);

            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi set the title again, since it
            // does so whenever trackTitleView is null.
            trackTitleView = null;

            // Binding with the play intent covers a service that is started but not yet connected.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Play resumes the playlist's current index. Prev and next go through the service only when it
     * holds this playlist; otherwise they move the local selection and redraw without playing.
     * Pause and stop are sent whenever a service is bound.
     */
    @Override
    public void onClick(View view)
    {
        if (null == view)
            return;

        int viewID = view.getId();

        if (viewID == R.id.play)
        {
            if (null != audioService)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the index falls back to 0.
                intent.putExtra(EXTRA_TRACK_INDEX, (null != playlist) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewID == R.id.pause)
        {
            if (null != audioService)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewID == R.id.stop)
        {
            if (null != audioService)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewID == R.id.prev)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (null != playlist)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewID == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (null != playlist)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewID == R.id.indicator_shuffle)
        {
            // Each tap flips between SEQUENTIAL and SHUFFLE and toasts the new state.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewID == R.id.indicator_repeat)
        {
            String message;
            Playlist.RepeatMode mode = getRepeatMode();

            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
            // mode.
            switch (mode)
            {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;

                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;

                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Reuses one Toast so quick taps replace the message instead of queueing several; null or
     * empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (null != message && message.length() > 0)
        {
            if (null == toast)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (null != toast)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Overwritten by applyThemeColors in onCreate and again when the toolbar swatch arrives;
     * primary tints active controls, secondary inactive indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * -1 asks for the toolbar theme's primary colour and any other value is used directly. The
     * secondary colour derives from it through the same theme, or equals it when the attribute is
     * missing. Controls and times take the primary, shuffle and repeat the secondary, until the
     * indicator updates retint them by mode.
     */
    private void applyThemeColors(int color)
    {
        // If the theme attribute is missing while color is -1, primaryColor keeps its previous
        // value.
        if (color == -1)
        {
            int resourceID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resourceID != 0)
            {
                Context themeWrapper = ThemeUtils.getThemedContext(this, resourceID);
                primaryColor = ThemeUtils.getPrimaryColor(themeWrapper);
            }
        }
        else
        {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int resourceID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resourceID != 0)
        {
            Context themeWrapper = ThemeUtils.getThemedContext(this, resourceID);
            secondaryColor = ThemeUtils.getSecondaryColor(themeWrapper, primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (null != playView)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (null != pauseView)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);

        if (null != trackTitleTextView)
            trackTitleTextView.setTextColor(primaryColor);

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (null != timeCurrentView)
            timeCurrentView.setTextColor(primaryColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (null != prevView)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (null != nextView)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (null != shuffleView)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (null != repeatView)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);

        if (null != timeTotalView)
            timeTotalView.setTextColor(primaryColor);
    }

    /**
     * Looked up lazily by setCurrentTime and setTotalTime; while currentTimeView is null the blink
     * and showTimeText do nothing.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean timeBlinkOn = false;

    /**
     * Each tick flips the current time between visible and invisible to mark a paused track;
     * BlinkTimer sets the tick rate.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (null != currentTimeView)
            {
                if (timeBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Stops the blink and forces the time visible, so a blink stopped mid-cycle never leaves it
     * hidden.
     */
    private void showTimeText()
    {
        if (null != blinker && null != currentTimeView)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String format)
    {
        if (null == currentTimeView)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (null != currentTimeView)
            currentTimeView.setText(format);
    }

    private void setTotalTime(String format)
    {
        if (null == totalTimeView)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (null != totalTimeView)
            totalTimeView.setText(format);
    }

    private final Handler handler = new Handler();

    /**
     * Polls the service position and reposts itself on the seek bar every second while playing; a
     * seekBar cleared by onStop or a stopped player ends the chain. -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (null != audioService)
            {
                if (null != seekBar)
                {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stores the text in statusText even when no title view is found, so the no_track comparisons
     * and saved state still see it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (null == trackTitleView)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (null != trackTitleView)
            trackTitleView.setText(title);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Writes the first fully visible row, 0 when none is, plus the playlist's playback state and
     * current index, to the activity's private prefs; refreshPlaylistView reads listIndex back.
     * Without a layout manager nothing is written.
     */
    private void saveListState()
    {
        if (null == layoutManager)
        {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor)
            {
                editor.putInt("listIndex", listIndex);

                if (null != playlist)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid track, not a live stream,
     * and a phone for ringtones, toasting the first failure; otherwise SetRingtoneService gets the
     * track, folder and type. Example: an alarm on a device without phone passes, since only
     * TYPE_RINGTONE needs one.
     */
    private void setRingtone(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (null != playlist)
            {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (null != track)
                {
                    if (track.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", track);
                        ringtoneIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, so callers
     * pass only those three.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;

        switch (type)
        {
            case (RingtoneManager.TYPE_RINGTONE):
                typeName = getString(R.string.ringtone);
                break;

            case (RingtoneManager.TYPE_NOTIFICATION):
                typeName = getString(R.string.notification_sound);
                break;

            case (RingtoneManager.TYPE_ALARM):
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Wires the controls, restores dialog and spinner state, reads AutoPlayTrack and obtains the
     * playlist. With the manager idle, an expandable playlist is loaded asynchronously and a fixed
     * one is built here at once; with the manager busy, its running request delivers the playlist
     * by broadcast. Colours are applied last, after every control view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio272475_activity_title);

        // The control bar is a ViewStub; NO_ID leaves the inflated root's own id unchanged, and a
        // failed inflate hides the stub.
        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);

        if (null != playerControls)
        {
            playerControls.setLayoutResource(R.layout.music_controls);
            playerControls.setInflatedId(View.NO_ID);

            View inflatedPlayerControls = playerControls.inflate();

            if (null == inflatedPlayerControls)
                playerControls.setVisibility(View.GONE);
        }

        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);

        if (null != playButton)
            playButton.setOnClickListener(this);

        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (null != pauseButton)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (null != prevButton)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (null != nextButton)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (null != shuffleButton)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (null != repeatButton)
            repeatButton.setOnClickListener(this);

        // Results view.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so layout can skip measuring it again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getThemeColor(this);

        boolean gettingTrackInfo = false;

        // Restores the info dialog fields for onPrepareDialog. A saved pendingItem means a lookup
        // was running, and the restored progress dialog starts it again when prepared.
        if (null != savedInstanceState)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (null != pendingItem)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (null != statusText)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (null != intent)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        refreshPending = false;

        // When the manager is already loading, no request is sent; the running one reports by
        // broadcast.
        if (!Audio272475_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio272475_track_types, R.array.Audio272475_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;

                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0; // Don't reload if track info is shown or is being obtained.
                else
                    maxAge = (long)24 * 60 * 60 * 1000; // Reload every 24 hrs for a dynamic playlist.

                loadPlaylist(maxAge);
            }
            else
            {
                // Build the playlist from the bundled track arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built synchronously from the four resource arrays, so the list can be shown
                // straight away.
                expander.name = PLAYLIST_KEY;
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio272475_track_files,
                        R.array.Audio272475_track_titles, R.array.Audio272475_track_descriptions,
                        R.array.Audio272475_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the saved flags already hold these values.
            if (null == savedInstanceState)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272475_track_types, R.array.Audio272475_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expand resumes its spinner on the recreated screen.
            if (Audio272475_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (null != display)
            displayRotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * Forces the share item visible with its icon, keeps refresh only when needRefreshAction is
     * set, and starts a spinner parked by showRefreshProgress now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuOption)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (null != item)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != item)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Passed to the base menu setup unchanged.
        final boolean isMaterialTheme = false;

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, isMaterialTheme);
    }

    /**
     * Shuffle items are applied and then reported unhandled so the base class also sees them;
     * repeat items are reported unhandled only without a playlist. Every unhandled item goes to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position first so the expanded list returns to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Prefers the service's now-playing text, adding the uri for remote tracks; otherwise
            // describes the playlist's current track; otherwise uses the app name. Example: no
            // service track and current index -1 give listening_to with the app name.
            case R.id.share:
            {
                String shareItemText = "";

                if (null != audioService && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(
                            getString(R.string.no_track)))
                    {
                        shareItemText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (null != currentTrack && currentTrack.isRemote())
                    {
                        if (shareItemText.length() > 0)
                            shareItemText += " ";

                        shareItemText += currentTrack.uri;
                    }
                }
                else if (null != playlist && playlist.getCurrentIndex() != -1)
                {
                    shareItemText = describeTrack(playlist.getCurrentItem());
                }

                if (shareItemText.length() == 0)
                {
                    String label = AppInfo.getAppName(this, themeColor);
                    shareItemText = getString(R.string.listening_to, label);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareItemText);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (null != playlist)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (null != playlist)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (null != playlist)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.stop:
                if (null != audioService)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        boolean result;

        if (handled)
        {
            result = true;
        }
        else
        {
            if (super.onOptionsItemSelected(item))
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Items carry the track position as id and the action as group. Ringtone, notification and
     * alarm first need write-settings and then storage permission, and each prompt parks group and
     * position in the pending fields for its callback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;

        // The item ID is the track position.
        final int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        // Group ID specifies the command action.
        switch (item.getGroupId())
        {
            // Stores the track and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog.
            case GROUP_SHOW_TRACK_INFO:
                if (null != playlist)
                {
                    AudioItem track = playlist.getItem(position);

                    if (null != track)
                    {
                        pendingItem = track;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            // Set as ringtone.
            case GROUP_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(GROUP_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GROUP_RINGTONE, position);
                    }
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(GROUP_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION, position);
                    }
                }
                break;

            case GROUP_ALARM:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(GROUP_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GROUP_ALARM, position);
                    }
                }
                break;

            case GROUP_SHARE:
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    int errorMsgID = 0;

                    if (null != playlist)
                    {
                        AudioItem track = playlist.getItem(position);

                        if (null != track)
                        {
                            String shareItemText = describeTrack(track);

                            // An empty description falls back to the app name, so the share text
                            // is never empty.
                            if (shareItemText.length() == 0)
                            {
                                String label = AppInfo.getAppName(this, themeColor);
                                shareItemText = getString(R.string.listening_to, label);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareItemText);
                        }
                        else
                        {
                            errorMsgID = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorMsgID = R.string.error_no_playlist;
                    }

                    if (null != intent)
                        startActivity(intent);
                    else
                        Toast.makeText(this, errorMsgID, Toast.LENGTH_LONG).show();
                }
                break;

            case GROUP_PLAY:
            case GROUP_PLAY_PAUSE:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case GROUP_PAUSE:
                // If element is now playing, send a pause command to the play service.
                if (null != audioService && null != playlist && playlist.isSameAs(
                        audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_STOP:
                // If element is now playing, send a stop command to the play service.
                if (null != audioService && null != playlist && playlist.isSameAs(
                        audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_RESTART:
                // Rewind the track and clear its cached progress.
                if (null != audioService && null != playlist)
                {
                    boolean progressCleared = false;

                    // For the playing track the service rewinds and its stored progress is
                    // cleared; for another track only the stored progress is cleared, and without
                    // a cache service nothing changes.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (null != cacheService)
                            cacheService.setProgress2(playlist.getUri(position), 0);

                        progressCleared = true;
                    }
                    else if (null != cacheService)
                    {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        progressCleared = true;
                    }

                    // Update status marks.
                    if (progressCleared)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (null != adapter)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Builds a PendingIntent that plays this position of this playlist and carries a load
            // request for the playlist file, then queues a download that fires it once done.
            // Without a bound cache service the download is started by intent instead.
            case GROUP_CACHE:
                if (null != playlist)
                {
                    AudioItem track = playlist.getItem(position);

                    if (null != track && track.isCacheable() && !track.type.isLiveStream())
                    {
                        // Cache the file and play it once downloaded.
                        int playIntentID = IdGenerator.nextId();

                        Intent playIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio272475_PlaylistManager.getActionPrefix());

                        if (null != track.title && !track.title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", track.title);

                        Intent loadIntent = Audio272475_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        // Each PendingIntent gets a fresh request code from IdGenerator so one
                        // made for an earlier track with an equal intent is not reused.
                        playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                playIntentID, playIntent, 0);

                        if (null != pendingPlayIntent)
                        {
                            if (null != cacheService)
                            {
                                cacheService.enqueueDownload(track.uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD:
                if (null != playlist)
                {
                    AudioItem track = playlist.getItem(position);

                    if (null != track && track.isCacheable() && !track.type.isLiveStream())
                    {
                        if (null != cacheService)
                        {
                            cacheService.downloadFile(track.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Needs a bound cache service; otherwise nothing happens.
            case GROUP_CANCEL_DOWNLOAD:
                if (null != playlist && null != cacheService)
                {
                    AudioItem track = playlist.getItem(position);

                    if (null != track)
                        cacheService.cancelDownload(track.uri);
                }
                break;

            case GROUP_CLEAR_FILE:
                if (null != playlist)
                {
                    AudioItem track = playlist.getItem(position);

                    if (null != track)
                    {
                        if (null != cacheService)
                        {
                            cacheService.deleteCache(track.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the list position on every pause and clears retainingConfig, which
     * onRetainCustomNonConfigurationInstance sets before a configuration change.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * For expandable playlists, returning re-expands when the last status was EXPANDED and reloads
     * when it was SAVED; any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio272475_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = (long)24 * 60 * 60 * 1000; // Reload every 24 hrs for a dynamic playlist.

                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Stores every field onCreate restores. The scroll offset is saved only while the info dialog
     * is showing; otherwise it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (null != pendingItem)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position.
        if (showingTrackInfo && null != trackInfoView)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (null != scrollView)
            {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to the player and registers the three local receivers, each guarded against repeating;
     * onStop undoes all of it. updatePlaybackUi then syncs the controls with whatever service
     * reference is still held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to media playback service.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent playerIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null,
                    Audio272475.this, AudioService.class);
            playerIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcast intent from player service.
        if (null == audioServiceReceiver)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Broadcasts from the ringtone service.
        if (null == setRingtoneReceiver)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (null != setRingtoneReceiver)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Broadcast intent from playlist service.
        if (null == playlistManagerReceiver)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (null != playlistManagerReceiver)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache task, unbinds,
     * unregisters receivers and drops cached views so later updates look them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio272475_PlaylistManager.isSaving(this))
            savePlaylist();

        if (null != cacheTask)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (null != audioServiceReceiver)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 keeps the control bar background; colorAccent goes to applyThemeColors, where -1 again
     * means the theme's primary.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorAccent)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(colorAccent);
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens; OFF and unknown repeat modes check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (null != item)
        {
            SubMenu subMenu = item.getSubMenu();

            if (null != subMenu)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (null != item)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (null != item)
        {
            SubMenu subMenu = item.getSubMenu();

            if (null != subMenu)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatID = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatID = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(repeatID);

                if (null != item)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Back from the write-settings screen, a granted permission resumes the parked request with
     * the storage check, and a refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1)
                        handleStoragePermission(pendingRequestCode, pendingRequestArg);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds the info, ringtone with a phone, notification, alarm and share entries, each with the
     * position as item id; an invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (null != playlist && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);

            // Context menu items use the position to determine what track to act on.
            if (null != track)
            {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneAvailable())
                contextMenu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                contextMenu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                contextMenu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                contextMenu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The info dialog inflates its view once and keeps it in trackInfoView for onPrepareDialog and
     * scroll saving; confirming or cancelling clears showingTrackInfo. Cancelling the progress
     * dialog aborts the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

            case PROGRESS_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Removes the dialog only when a task exists; otherwise cancelling just
                        // closes it.
                        if (null != pendingTask)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before every show. For track info it fills each section and hides its heading, divider
     * and text together when empty. For progress it starts the lookup for pendingItem: stream
     * status for live streams, asset tags for assets, remote tags otherwise, each ending in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && null != trackInfoView)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (null != titleView)
                    {
                        // An empty title shows track_has_no_title.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (null != trackInfoArtist && trackInfoArtist.length() > 0)
                    {
                        if (null != artistLabelView)
                            artistLabelView.setVisibility(View.VISIBLE);

                        if (null != artistDividerView)
                            artistDividerView.setVisibility(View.VISIBLE);

                        if (null != artistTextView)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != artistLabelView)
                            artistLabelView.setVisibility(View.GONE);

                        if (null != artistDividerView)
                            artistDividerView.setVisibility(View.GONE);

                        if (null != artistTextView)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
                    View albumDividerView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
                    {
                        if (null != albumLabelView)
                            albumLabelView.setVisibility(View.VISIBLE);

                        if (null != albumDividerView)
                            albumDividerView.setVisibility(View.VISIBLE);

                        if (null != albumTextView)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != albumLabelView)
                            albumLabelView.setVisibility(View.GONE);

                        if (null != albumDividerView)
                            albumDividerView.setVisibility(View.GONE);

                        if (null != albumTextView)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
                    View yearDividerView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (null != trackInfoYear && trackInfoYear.length() > 0)
                    {
                        if (null != yearLabelView)
                            yearLabelView.setVisibility(View.VISIBLE);

                        if (null != yearDividerView)
                            yearDividerView.setVisibility(View.VISIBLE);

                        if (null != yearTextView)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != yearLabelView)
                            yearLabelView.setVisibility(View.GONE);

                        if (null != yearDividerView)
                            yearDividerView.setVisibility(View.GONE);

                        if (null != yearTextView)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
                    {
                        if (null != shoutcastLabelView)
                            shoutcastLabelView.setVisibility(View.VISIBLE);

                        if (null != shoutcastDividerView)
                            shoutcastDividerView.setVisibility(View.VISIBLE);

                        if (null != shoutcastTextView)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != shoutcastLabelView)
                            shoutcastLabelView.setVisibility(View.GONE);

                        if (null != shoutcastDividerView)
                            shoutcastDividerView.setVisibility(View.GONE);

                        if (null != shoutcastTextView)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (null != trackInfoDescription && trackInfoDescription.length() > 0)
                    {
                        if (null != descriptionLabelView)
                            descriptionLabelView.setVisibility(View.VISIBLE);

                        if (null != descriptionDividerView)
                            descriptionDividerView.setVisibility(View.VISIBLE);

                        if (null != descriptionTextView)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after layout, and only when a
                            // description exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (null != scrollView)
                            {
                                scrollView.post(new Runnable()
                                {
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
                        if (null != descriptionLabelView)
                            descriptionLabelView.setVisibility(View.GONE);

                        if (null != descriptionDividerView)
                            descriptionDividerView.setVisibility(View.GONE);

                        if (null != descriptionTextView)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case PROGRESS_DIALOG:
                if (null != pendingItem)
                {
                    final AudioItem finalItem = pendingItem;

                    if (finalItem.type.isLiveStream())
                    {
                        // A stream whose last lookup found nothing goes straight to showTrackInfo
                        // with empty metadata.
                        if (hasChangedHtml(finalItem.uri))
                        {
                            // Retrieve the stream's status page; the dialog is dismissed when done.
                            pendingItem = finalItem;
                            StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener()
                            {
                                @Override
                                public void onResult(StreamMetadata result)
                                {
                                    showTrackInfo(finalItem, result, null);
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            pendingTask = task;
                            task.execute(finalItem.uri);
                        }
                        else
                        {
                            showTrackInfo(finalItem, StreamMetadata.empty(), null);
                        }
                    }
                    else
                    {
                        pendingItem = finalItem;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo result)
                            {
                                showTrackInfo(finalItem, StreamMetadata.empty(), result);
                            }
                        };

                        if (finalItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;

                            try
                            {
                                String filename = finalItem.uri;
                                String folder = null != playlist ? playlist.folder : null;

                                // Asset paths get the playlist folder prefix when one is set:
                                // folder "tracks" with uri "a.mp3" opens "tracks/a.mp3".
                                if (null != folder && !"".equals(folder))
                                    filename = folder + "/" + filename;

                                AssetFileDescriptor fd = getAssets().openFd(filename);

                                task.execute(fd);
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened the dialog still shows, without
                                // tags.
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (null != handler)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(finalItem, StreamMetadata.empty(), null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(finalItem.uri);
                        }
                    }
                }
                else
                {
                    // Nothing to look up; just dismiss the dialog.
                    if (null != handler)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(PROGRESS_DIALOG);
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
     * Parks group and position, then sets the ringtone at once when storage permission is held, or
     * requests it using the group id as request code. When a rationale is due, a confirm dialog
     * asks first, and declining or cancelling drops the parked request.
     */
    private void handleStoragePermission(int groupID, int position)
    {
        pendingRequestCode = groupID; // Set up for returned call.
        pendingRequestArg = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                int messageID = R.string.file_save_permission_request;
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio272475.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };

                showConfirmDialog(getString(messageID), clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupID);
            }
        }
        else
        {
            int ringtoneType;

            switch (groupID)
            {
                case GROUP_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(position, ringtoneType);
                    break;

                case GROUP_NOTIFICATION:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(position, ringtoneType);
                    break;

                case GROUP_ALARM:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(position, ringtoneType);
                    break;

                default:
                    break;
            }

            // Cleared once handled, so a later write-settings result does not repeat it.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * OK and Cancel both go to positiveListener, which tells them apart by which; back or an
     * outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes equal the group ids, so the group picks the sound type and pendingRequestArg
     * supplies the position; a denial does nothing. The pending fields are cleared after every
     * result, including other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    int position = pendingRequestArg;
                    setRingtone(position, ringtoneType);
                }
                break;

            case GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    int position = pendingRequestArg;
                    setRingtone(position, ringtoneType);
                }
                break;

            case GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;
                    int position = pendingRequestArg;
                    setRingtone(position, ringtoneType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Explains the need, then opens the system page for managing this package's write-settings
     * access; the outcome returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int groupID, int position)
    {
        pendingRequestCode = groupID;
        pendingRequestArg = position;

        // Show rationale and request permission.
        int messageID = R.string.write_settings_permission_request;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };

        showConfirmDialog(getString(messageID), clickListener, cancelListener);
    }
}
