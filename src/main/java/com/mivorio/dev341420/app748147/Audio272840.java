/*
 * Shows one playlist of audio tracks with a transport bar (play and pause, previous and next, a
 * seek bar, shuffle and repeat toggles) and drives a bound AudioService by starting it with action
 * intents. The playlist is either built at once from resource arrays in onCreate or loaded and
 * expanded by Audio272840_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns
 * into the shown playlist and hands on to the service. AudioServiceReceiver updates the bar from
 * playback broadcasts, but only while the service plays this activity's playlist. Binding and
 * receiver registration happen in onStart and are undone in onStop. A per-track context menu leads
 * to a track info dialog (a progress dialog first, then the info), to setting a ringtone,
 * notification or alarm sound after write-settings and storage permission checks, to sharing, and
 * to cache downloads. Shuffle and repeat modes are kept in a named preferences file and read back
 * from there whenever they are needed.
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
import android.content.res.Resources;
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

public class Audio272840 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and several paths
     * compare it with the no_track string to decide whether the title may be overwritten or
     * cleared.
     */
    private String statusText;
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Background color received in onToolbarSwatchReady and painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; almost every use
     * checks it for null first, because clicks and broadcasts can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection only.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache service connection reports in. The context menu branches that download
     * or delete fall back to starting AudioCacheService with an explicit intent while this is
     * null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and filled in by
     * onPrepareDialog each time the dialog is shown; onSaveInstanceState reads its scroll
     * position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, reset to 0 for each new dialog and restored after
     * recreation through the "TrackInfoScrollY" key.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the last result of showTrackInfo. They survive recreation through the
     * saved instance state, so a restored dialog can be rebuilt without fetching the info again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable, so after recreation onCreate treats the dialog as pending and the fetch runs
     * again in onPrepareDialog.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Task fetching the track info. Cancelling the progress dialog or destroying the activity
     * cancels it, and showTrackInfo clears it once a result arrives.
     */
    InfoTask trackInfoLoader;
    /**
     * Uri of the last live stream whose metadata lookup came back empty. isNewHtml compares
     * against it, so asking again for the same stream shows the dialog at once instead of
     * repeating the lookup. It is volatile because it is read and written from posted runnables
     * and saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expanding by the playlist manager rather than building
     * directly; it decides whether onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh plays track 0, but only if the
     * service is stopped or paused on another playlist.
     */
    private boolean autoPlayPending;
    /**
     * Set while a configuration change retains the instance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the options menu; null before the menu exists or when the refresh
     * action was removed, in which case the refresh spinner is only remembered in
     * startProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner request made while refreshMenuItem was null; onCreateOptionsMenu
     * starts the spinner once the item exists. It is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the user dismisses the track info dialog; onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this activity shows. It can be replaced by the service's own copy when both
     * describe the same playlist, so the two then share one object.
     */
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A value of -1 means not read yet; onCreate fills it from the app theme, and it is passed
     * when building the app name for share text.
     */
    int accentColor = -1;
    /**
     * With pendingTrackIndex this remembers a ringtone request across permission dialogs. The type
     * here is the request code 1 to 3, not the ringtone type, and -1 in either field means nothing
     * is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the one already on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * applyToolbarTheme replaces both colors at the end of onCreate and again whenever the toolbar
     * swatch arrives; the shuffle and repeat indicators switch between them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true once onServiceConnected ran; serviceBinding is true from the
     * bindService call onward. Checking both keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries and their handlers; all are true here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility the blink runnable applies next to the current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the UI thread
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, either on service connection or on playlist refresh, and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    /**
     * Dialog ids for showDialog and removeDialog; the progress dialog's preparation starts the
     * info fetch that later opens the track info dialog.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the one
     * the service holds and then carries out any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the result is null-checked below
            // before the playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist swap so the bar reflects the service state
            // as soon as the binding exists.
            updatePlaybackUi();
            // A service paused on this playlist resumes the blinking time that marks the paused
            // state.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays an equivalent playlist, the activity adopts
                    // the service's object, so track index and playback state seen here are the
                    // ones the service changes.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Same playlist - take over the service's copy
                        playlist = servicePlaylist;
                        // Every hand-over of a playlist to the service in this class is followed
                        // by resetting startPosition to 0 and turning auto-resume off.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // The requested track is started only if the service is stopped, or paused on a
                // different playlist, so a track already running on this playlist is not
                // restarted. Example: AutoPlayTrack 3 with the service paused on this same
                // playlist plays nothing, and the request is still dropped.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are drawn from the modes stored in preferences, not from either playlist
            // object.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once connected, the service is switched to its cache data
     * file and this activity's own cache file is preloaded, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio272840_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost cache connection also drops the pending playlist loader.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    // Toggles the current time display on and off while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick applies the current flag and then flips it, so the first tick after start
        // hides the time (blinkVisible starts false) and the next shows it again.
        @Override
        public void run() {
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
     * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms while the service
     * is playing; the loop ends once playback stops, the service reference is null, or onStop
     * clears seekBar.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public void run(){
            if (audioService != null) {
                if (seekBar == null) return;
                int currentMillisecs = audioService.getPosition();
                // A position of -1 is shown as 0:00 in the elapsed time text.
                if (currentMillisecs != -1) {
                    seekBar.setProgress(currentMillisecs);
                    String progressText = TimeFormatter.format(currentMillisecs);
                    setCurrentTimeText(progressText);
                }
                else {
                    seekBar.setProgress(currentMillisecs);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds share text for a track: the title, followed by any of artist, album and genre in
     * brackets separated by commas, with the uri appended for remote tracks. Example: title
     * "Song", artist "A", no album, genre "Rock" gives "Song (A, Rock)". Without a title only the
     * uri is used, and the result is then wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = null;
        if (item != null) {
            String artist;
            String album;
            String genre;
            String url;
            boolean haveArtist;
            boolean haveAlbum;
            boolean haveGenre;
            String title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                genre = item.genre;
                haveArtist = (artist != null && artist.length() > 0);
                haveAlbum = (album != null && album.length() > 0);
                haveGenre = (genre != null && genre.length() > 0);
                // The bracket is added only when at least one of the three fields is non-empty;
                // otherwise the title stands alone.
                if (haveArtist || haveAlbum || haveGenre) {
                    text = title + ' ' + '(';
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) text += ", " + album;
                        if (haveGenre) text += ", " + genre;
                    }
                    else if (haveAlbum) {
                        text += album;
                        if (haveGenre) text += ", " + genre;
                    }
                    else if (haveGenre) {
                        text += genre;
                    }
                    text += ')';
                }
                else {
                    text = title;
                }
                // Text always holds the title here, so the separating space is added before the
                // uri.
                if (item.isRemote()) {
                    url = item.uri;
                    if (text.length() > 0) text = text + ' ';
                    text = text + url;
                }
            }
            else {
                // With no title, a non-empty uri becomes the whole text; an empty uri leaves text
                // null.
                url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A null or empty text gives "", so the callers fall back to the app name.
        return text != null && text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Resumes a ringtone request once write settings are allowed. The request is stored first, so
     * the permission result callback or the rationale dialog can pick it up; type is the request
     * code 1 to 3.
     */
    private void checkStoragePermission(final int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        // With storage permission already granted the sound is set at once, mapping request code 3
        // to ringtone type 4 (alarm), and the pending request is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Request codes 1-3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm)
            switch (type) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
        else {
            // Request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio272840.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel setting the ringtone
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel any pending request
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(msg, clickListener, cancelListener);
            }
            else {
                // The type doubles as the request code, so onRequestPermissionsResult can tell
                // which sound to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load this activity's playlist JSON file. The age limit
     * goes along as an extra: onCreate passes 86400000 ms (one day), or 0 when the track info
     * dialog is showing or pending, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillisecsForNetwork) {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.action.LOAD", null, this, Audio272840_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272840_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecsForNetwork);
        startService(intent);
    }

    /**
     * Result sink for every track info fetch; task listeners may call it off the UI thread, so all
     * dialog and field work is posted to the handler. The loader fields are cleared at once so a
     * later cancel does not touch a finished task.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info, final TrackInfo tags) {
        trackInfoLoader = null;
        gettingTrackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run()  {
                removeDialog(DIALOG_PROGRESS);
                String shoutcastInfo;
                // Without stream metadata the dialog title is the track title alone and the
                // statistics section stays empty, which hides it.
                if (info == null || info == StreamMetadata.empty()) {
                    shoutcastInfo = "";
                    trackInfoTitle = item.title;
                }
                else {
                    String newline = System.getProperty("line.separator");
                    // A non-empty song title is placed under the track title after a blank line,
                    // giving for example "Station", an empty line, then "Song".
                    trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                    // Any non-zero status reads as online; the listener counts and bitrate follow,
                    // one per line.
                    shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoShoutcast = shoutcastInfo;
                // Artist, album and year come from a file's tags; without tags they are blanked
                // so those dialog sections are hidden.
                trackInfoArtist = tags != null ? tags.artist : "";
                trackInfoAlbum = tags != null ? tags.album : "";
                trackInfoYear = tags != null ? tags.year : "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // A live stream that yielded no metadata is remembered, so the next request for it
                // skips the lookup via isNewHtml.
                if ((info == null || info == StreamMetadata.empty()) && item.type.isLiveStream() && isNewHtml(item.uri)) lastBadHtml = item.uri;
            }
        });
    }

    /**
     * Tints the shuffle button with the active color in shuffle mode and the inactive color
     * otherwise; it does nothing if the button is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, stores it in
     * preferences, and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String messageToDisplay) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        // Also change the playlist held by the service
        Playlist t = (audioService != null) ? audioService.getPlaylist() : null;
        if (t != null) {
            t.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only if its order differs from the activity's;
            // when both fields hold one object (after the takeover in onServiceConnected) it was
            // already shuffled above and is not shuffled a second time.
            boolean needsShuffle = (playlist != null) ? !t.hasSameOrder(playlist) : true;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && needsShuffle) {
                t.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save the value in preferences so we can reapply it later.
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (messageToDisplay != null && messageToDisplay.length() > 0) {
            showToast(messageToDisplay);
        }
    }

    /**
     * Draws the repeat button: OFF uses the plain repeat icon in the inactive color, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service first, then to the activity's playlist, and stores it
     * in preferences where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageToDisplay) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save the value in preferences so we can reapply it later.
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (messageToDisplay != null && messageToDisplay.length() > 0) {
            showToast(messageToDisplay);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is made visible: pause only when playback is running and the
     * service plays this playlist. Button views are looked up lazily because onStop drops other
     * cached views.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean right = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (right) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (right) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file's
     * existence at the service's path decides.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Lower-cases the prefix, giving "audio_event".
     */
    private final static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources r = getResources();
        return r.getStringArray(R.array.activity_000_classes);
    }

    /**
     * True for a non-null uri that differs from the last stream whose metadata came back empty; a
     * null uri gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Maps ringtone types 1 (ringtone), 2 (notification) and 4 (alarm) to their display strings.
     * Any other value throws, so callers must pass the mapped type and not request code 3.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    @Override
    protected void onPause(){
        super.onPause();
        savePreferences();
        configChanging = false;
    }

    /**
     * Explains the need and opens the system write-settings screen for this package.
     * onActivityResult picks the pending request up with WRITE_SETTINGS_REQUEST_CODE and continues
     * with the storage check.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(msg, clickListener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its current track.
     * If the service holds a different playlist altogether, nothing is handed over and the other
     * playlist keeps playing.
     */
    private static void applyPlaylistToService(Audio272840 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Index mapping is skipped when isIdenticalTo reports the service already holds
                // the activity's current playlist; otherwise the new content must describe the
                // same playlist to proceed.
                if (!servicePlaylist.isIdenticalTo((Object) activity.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Content of playlist has changed. Retain old track state if track is unchanged.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the item at that index is still the
                    // service's current item. Otherwise the current item is searched in the new
                    // playlist, first by item, then by uri; for example an item that moved from
                    // index 2 to 5 ends up at 5.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), activity.audioService.getCurrentItem())) {
                        // Try to find the same track in the updated playlist
                        AudioItem curr = activity.audioService.getCurrentItem();
                        currentTrackIndex = -1;
                        if (curr != null) {
                            currentTrackIndex = newPlaylist.indexOf(curr);
                            if (currentTrackIndex == -1) currentTrackIndex = newPlaylist.indexOfUri(curr.uri); // try to match on URL
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) newPlaylist.setCurrentIndex(currentTrackIndex);
                }
                // The playback state is copied so the new object reports the same state the
                // service is in.
                newPlaylist.playbackState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.startPosition = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        checkStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    // Cancel any pending request
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast is shown with the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272840_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes this activity and the "material" label to the shared parent checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio272840_activity_title);
        // The stub is swapped for the music controls layout; NO_ID lets the inflated root keep the
        // id from its own layout, which onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only once, so a color set earlier is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }
        // True when the track info dialog was showing or being prepared
        boolean trackInfoPending;
        // The track info dialog counts as pending if it was showing or if an item was still being
        // fetched; either way the playlist load below is asked to skip the age limit.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys read here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the manager is not busy: an expandable playlist is loaded through the manager,
        // while a fixed one is built here from the resource arrays and shown at once.
        if (!Audio272840_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272840_track_types, R.array.Audio272840_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 h; 0 is passed while a track info dialog is showing or
                // pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The fixed playlist gets the stored shuffle and repeat modes and this class as
                // owner before it is built.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio272840/playlist_748147_341420_272840";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio272840_track_files,
                        R.array.Audio272840_track_titles,
                        R.array.Audio272840_track_descriptions,
                        R.array.Audio272840_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // With a load already in progress, a fresh start recomputes both flags; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio272840_track_types, R.array.Audio272840_track_files);
            }
            // An expansion still running gets its refresh spinner back.
            if (Audio272840_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme take the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        // The refresh item is remembered so the spinner can be attached to it; a spinner requested
        // before this point starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            case R.id.refresh:
            {
                // Refresh stores the list position and then starts a full expansion of the
                // playlist.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                // Stop goes through the service's stop action intent rather than a direct call.
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                result = true;
                break;
            // Share text prefers the service's now-playing text (unless it is the no_track string)
            // plus the uri of a remote track, then falls back to describing the playlist's current
            // item, and finally to the app name.
            case R.id.share: {
                String what = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        what = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (what.length() > 0) what += " ";
                        what += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    what = describeTrack(playlist.getCurrentItem());
                }
                if (what.length() == 0) {
                    what = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(shareIntent);
                result = true;
            }
                break;
            // Shuffle and repeat choices go through the same setters as the toolbar buttons, so
            // the mode is stored and the indicators follow.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) result = true;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes in their submenus
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            int itemId;
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            int itemId;
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An id of -1 carries no track, so the superclass handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case 1:
                // Write-settings permission is checked before storage permission; the group number
                // 1 to 3 travels on as the request code.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) checkStoragePermission(1, trackIndex);
                    else requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) checkStoragePermission(2, trackIndex);
                    else requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) checkStoragePermission(3, trackIndex);
                    else requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;
            case 4:
                // Shares a description of one track, or reports why none could be built.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String what = describeTrack(audioItem);
                            if (what.length() == 0) {
                                what = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, what);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            default:
                switch (groupId) {
                    // Queues a download whose completion starts playback of the track through a
                    // pending play intent. Live streams and items that are not cacheable skip this
                    // branch.
                    case 11:
                        // Download the track, then play it
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Each pending intent gets a fresh request code, so one for
                                // another track does not get reused by the platform in place of
                                // this one.
                                int requestCode = IdGenerator.nextId();
                                Playlist activePlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                                if (activePlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", activePlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272840_PlaylistManager.getNamePrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);
                                }
                                // The play intent carries a pending load intent for the playlist
                                // file, so playback can start even without this activity's
                                // playlist in memory.
                                Intent loadIntent = Audio272840_PlaylistManager.buildLoadIntent(this, "Audio272840_playlist.json");
                                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (intent != null) {
                                    // With the cache service bound the download is queued
                                    // directly; otherwise the same request goes out as a DOWNLOAD
                                    // intent with auto-play on.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true, intent);
                                    } else {
                                        // Cache service is not bound, so send the command explicitly
                                        Intent cacheIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", intent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                        }
                        break;
                    // Downloads the track for offline use with auto-play off, by direct call when
                    // bound or by intent otherwise.
                    case 12:
                        // Download the track
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                // Cache service is not bound, so send the command explicitly
                                Intent cacheIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it the item falls through.
                    case 13:
                        // Cancel a download
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    // Both groups start playback of the chosen track.
                    case 14:
                    case 15:
                        playTrack(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause and stop act only on the track the service is playing from this
                    // playlist; any other track falls through unhandled.
                    case 16:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    // Rewinding the current track seeks the service to 0 and clears its stored
                    // progress; any other track only has its stored progress cleared, which needs
                    // the bound cache service.
                    case 18:
                        // Rewind the track to its start
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                            // Rows are redrawn so the progress shown in the list matches.
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Removes the cached file, by direct call when bound or by DELETE intent
                    // otherwise.
                    case 19:
                        // Remove the track from the cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(audioItem.uri);
                                    return true;
                                }
                                // Cache service is not bound, so send the command explicitly
                                Intent cacheIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }
        // Groups whose conditions failed break out to here and still report the item handled.
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272840_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long  maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
   }

    /**
     * Sets a track as a system sound through SetRingtoneService. It requires mounted external
     * storage, a loaded playlist and a valid index, refuses live streams, and refuses ringtone
     * type 1 on a device without telephony; each refusal shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && ringtoneType == 1) {
                            int id = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int adapterPosition) {
        if (adapterPosition >= 0) {
            playTrack(adapterPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem audioItem = playlist.getItem(adapterPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled) menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled) menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled) menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service and starts its current index,
                // or index 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // When the service plays something else, previous and next only move this
                // playlist's current index and redraw the rows.
                if (isPlayingThisPlaylist()) startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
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
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View scrollContainer;
                    TextView scrollTextView;

                    textView = (TextView)(trackInfoView.findViewById(R.id.title_text));
                    if (textView != null) textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Each section (artist, album, year, stream statistics, description) has a
                    // heading, a separator line and a text view, all hidden when its string is
                    // null or empty.
                    scrollContainer = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    scrollTextView = (TextView)(trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (scrollContainer != null) scrollContainer.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (scrollTextView != null) {
                            scrollTextView.setText(trackInfoArtist);
                            scrollTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scrollContainer != null) scrollContainer.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (scrollTextView != null) scrollTextView.setVisibility(View.GONE);
                    }

                    scrollContainer = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    scrollTextView = (TextView)(trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (scrollContainer != null) scrollContainer.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (scrollTextView != null) {
                            scrollTextView.setText(trackInfoAlbum);
                            scrollTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scrollContainer != null) scrollContainer.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (scrollTextView != null) scrollTextView.setVisibility(View.GONE);
                    }

                    scrollContainer = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    scrollTextView = (TextView)(trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (scrollContainer != null) scrollContainer.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (scrollTextView != null) {
                            scrollTextView.setText(trackInfoYear);
                            scrollTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scrollContainer != null) scrollContainer.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (scrollTextView != null) scrollTextView.setVisibility(View.GONE);
                    }

                    scrollContainer = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    scrollTextView = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scrollContainer != null) scrollContainer.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (scrollTextView != null) {
                            scrollTextView.setText(trackInfoShoutcast);
                            scrollTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scrollContainer != null) scrollContainer.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (scrollTextView != null) scrollTextView.setVisibility(View.GONE);
                    }

                    scrollContainer = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    scrollTextView = (TextView)(trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (scrollContainer != null) scrollContainer.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (scrollTextView != null) {
                            scrollTextView.setText(trackInfoDescription);
                            scrollTextView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            ScrollView scrollView = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));
                            if (scrollView != null) {
                                final ScrollView scrollViewFinal = scrollView;
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling earlier would have no height to scroll into.
                                Runnable scroller = new Runnable(){
                                    @Override
                                    public void run(){
                                        scrollViewFinal.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(scroller);
                            }
                        }
                    } else {
                        if (scrollContainer != null) scrollContainer.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (scrollTextView != null) scrollTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS: {
                // Every path below ends in showTrackInfo, directly or through a task listener, and
                // that removes this progress dialog.
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    // For a live stream the metadata lookup runs only if the stream did not
                    // already come back empty last time; otherwise the dialog opens at once
                    // without statistics.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            gettingTrackInfoItem = audioItem;
                            StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener() {
                                @Override
                                public void onResult(StreamMetadata info) {
                                    showTrackInfo(audioItem, info, null);
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            trackInfoLoader = task;
                            task.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, StreamMetadata.empty(), null);
                        return;
                    }
                    gettingTrackInfoItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(audioItem, StreamMetadata.empty(), info);
                        }
                    };
                    // Bundled assets are opened from the playlist folder; for example folder
                    // "audio" and uri "a.mp3" open "audio/a.mp3", while an empty or missing folder
                    // opens the uri as given.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoLoader = task;
                        try {
                            String assetPath = audioItem.uri;
                            // A playlist that has not loaded yet gives no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            String assetFullPath = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFullPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, StreamMetadata.empty(), null);
                                }
                            });
                            return;
                        }
                    }
                    // Any other track has its tags read from its uri by a stream task.
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoLoader = task;
                    task.execute(new String[]{audioItem.uri});
                    return;
                }
                // No item to fetch, for example after a restore that saved none, so the progress
                // dialog is closed.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run () {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
                }
                break;
        }
    }

    /**
     * The time views are looked up on first use and cached.
     */
    private void setCurrentTimeText(final String currentTime) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    private void setTotalTimeText(final String totalTime) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    /**
     * Puts the seek bar and the elapsed time back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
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
     * Turns playlist manager broadcasts into the shown playlist: loaded and expanded playlists
     * replace it, a missing saved playlist triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service follows the new playlist
                // if it has none or holds one equivalent to the old playlist.
                boolean syncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The loaded playlist takes the modes stored in preferences, not the ones saved
                // with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist t = Audio272840_PlaylistManager.getCurrentPlaylist();
                if (t != null) {
                    playlist = t;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Audio272840.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved back through the manager.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // A service paused on this playlist gets the blinking time again.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) startBlinking();
                }
            }
            else if ("com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built anew from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist t = Audio272840_PlaylistManager.getCurrentPlaylist();
                if (t != null) {
                    playlist = t;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Audio272840.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name; only an expansion error
                    // needs action here.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the control bar from AudioService broadcasts. Every broadcast is ignored unless the
     * service plays this activity's playlist, so another screen's playback never changes this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and restarts the time at
                    // 0:00.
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
                    // Stopped resets progress and clears the title, unless the title already reads
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-reads duration and position and restarts the once-a-second
                    // progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the list can mark the playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seeks reported by the service move the bar and the elapsed time directly.
            if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text becomes no_track; a non-empty text is blanked while the service is
            // stopped and the title shows something other than no_track.
            if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR broadcasts reach this branch; their message replaces the title when
            // present.
            if (!"com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's name, modes and owner, then
     * asks it to expand the resource arrays and save the result to the playlist file. The spinner
     * runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272840_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio272840/playlist_748147_341420_272840";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio272840_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272840_track_files);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272840_track_titles);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272840_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272840_track_types);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272840_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on first use or swaps its playlist, scrolls to the saved row, and
     * then runs any pending auto-play once the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272840));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // The row index lives in the activity's private preferences, which are separate from the
        // named file holding the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // Start any requested track if the service is stopped, or paused on another playlist
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A requested track plays only if the service is stopped, or paused on a different
                // playlist; the request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(0);
            }
            else return;
            // Reached only after one of the two auto-play branches ran; otherwise the early return
            // keeps autoPlayPending as it is.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when nothing is stored. The playlist and service fallbacks
     * apply only if no preferences object is returned, since valueOf gives a value or throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state and current index when a playlist exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist equivalent to the shown one; most
     * playback UI updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no write-settings permission to grant, so this is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Treated as present when no telephony manager is available; otherwise any phone type but NONE
     * counts.
     */
    private boolean hasTelephony() {
        boolean telephonyPresent = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            telephonyPresent = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephonyPresent;
    }

    /**
     * The spinner needs the refresh menu item; without it the request is remembered and
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        }
        else startProgressPending = true;
    }

    private void stopRefreshAnimation() {
        // Removing the action view restores the normal refresh icon; the pending flag is cleared
        // either way.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        startProgressPending = false;
    }

    // Updates the seek bar, times, title and buttons from the service state
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, since onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration in milliseconds, so progress values
                    // are positions in milliseconds.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is applied only when no title has been set yet or the
                    // title reads no_track, so a title already on screen is not replaced here.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentMillisecs = audioService.getPosition();
                    String currentText = "0:00";
                    if (currentMillisecs != -1) {
                        seekBar.setProgress(currentMillisecs);
                        currentText = TimeFormatter.format(currentMillisecs);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentText);
                    // A duration of -1 is shown as 0:00.
                    int totalMs = audioService.getDuration();
                    String totalTime = "0:00";
                    if (totalMs != -1) {
                        totalTime = TimeFormatter.format(totalMs);
                    }
                    setTotalTimeText(totalTime);
                    // Start periodic progress updates
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each update; user drags seek the service only
                // while it plays this playlist, but the time text follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Only seek if this playlist is the one being played
                                if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                                String progressText = TimeFormatter.format(progress);
                                setCurrentTimeText(progressText);
                            }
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
            else {
                // Service isn't bound, or isn't playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps the text in statusText so it survives recreation and can be compared later.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Marks the track as current, confirms through the adapter that it exists, hands the playlist
     * to the service and starts it at that index. Without a binding yet, the play intent is also
     * used to bind, so the UI updates in onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title view is looked up afresh on the next setTrackTitle.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else updatePlaybackUi();
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // After stopping, the time view is left visible so a pause that ended mid-blink does not
        // leave it hidden; nothing happens if the view was never looked up.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The manager takes the playlist from its static current slot, so it is set before the save
     * request goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.action.SAVE", null, this, Audio272840_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272840_playlist.json");
        Audio272840_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id)  {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Either way out of the info dialog clears the flag, so a later
                                // recreation does not reopen it.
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
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs cancels the task and removes the dialog,
                        // so it is created again for the next request.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    // Brings the cache state of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio272840 activity;

        public CacheSyncTask(Audio272840 activity) {
            super();
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            Playlist playlist = activity.playlist;
            boolean cacheChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isOfflineEnabled();
                boolean reloadOnStartup = CachePrefs.isRetryEnabled();
                if (activity.audioService != null) {
                    boolean matchesCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, no item counts as current; the
                    // isCurrent checks below are also guarded by matchesCurrentPlaylist.
                    AudioItem curr = matchesCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation from onStop is checked before each item, so the loop stops
                        // between items.
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackURL = audioItem.uri;
                            boolean isCurrent = audioItem.matches(curr);
                            if (activity.audioCacheService.hasItem(trackURL)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackURL);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(trackURL, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackURL, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackURL, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (reloadOnStartup && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!matchesCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(trackURL, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // Reflect the player state on the current track
                            if (matchesCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(trackURL, newState);
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(trackURL, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackURL = audioItem.uri;
                            if (activity.audioCacheService.hasItem(trackURL)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackURL);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(trackURL, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackURL, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackURL, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // True when any record changed; onPostExecute then redraws the rows unless the task
            // was cancelled.
            return new Boolean(cacheChanged);
        }

        @Override
        protected void onPostExecute(Boolean successful) {
            if (!isCancelled() && successful && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Picks the active color (the given tint, or the toolbar theme's primary color when it is -1),
     * derives the inactive color from the theme's secondary color, and tints every control.
     * Shuffle and repeat start with the inactive color until their update methods repaint them.
     */
    private void applyToolbarTheme(int tintColor) {
        if (tintColor == -1) {
            // Take the color from the toolbar theme
            int themeResID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResID != 0) {
                Context theme = ThemeUtils.getThemedContext(this, themeResID);
                tintColor = ThemeUtils.getPrimaryColor(theme);
                activeColor = tintColor;
            }
        }
        else {
            activeColor = tintColor;
        }
        inactiveColor = activeColor;
        int themeResID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResID != 0) {
            Context theme = ThemeUtils.getThemedContext(this, themeResID);
            inactiveColor = ThemeUtils.getSecondaryColor(theme, activeColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is pending or done, so onStart after a stop binds once.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop nulls them, so
        // registrations stay paired with unregistrations.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop(){
        super.onStop();
        if (playlistExpandable && !Audio272840_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending or completed binding is undone, and both flags are reset so that onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropping the cached seek bar also ends the progress loop at its next run.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }


    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkController != null) blinkController.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise the
        // stored value is written as it is.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cancel any pending request
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int tintColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(tintColor);
    }
}
