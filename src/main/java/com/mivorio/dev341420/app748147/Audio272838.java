/*
 * Shows a list of audio tracks and controls their playback through a separately running audio
 * service that the screen binds to while visible. The playlist is either built straight from
 * resource arrays or, when those tracks need expanding, loaded or expanded by a playlist manager
 * service that reports back through local broadcasts. Between onStart and onStop the screen is
 * bound to the audio service and listens for its state, position, title and error broadcasts,
 * which drive the seek bar, time labels, title and play or pause buttons. Shuffle and repeat modes
 * are stored in shared preferences and copied into both the local and the service playlist. Row
 * context menus offer track info, sharing, caching actions and setting a track as ringtone,
 * notification or alarm sound, the last going through a write-settings then storage permission
 * flow.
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
 * Acts as the click listener for its own control buttons and as the row click and row context menu
 * listener for the playlist adapter it creates.
 */
public class Audio272838 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used as the maximum playlist age when loading
     * the saved playlist.
     */
    private static final int DAYS = 86400000;
    private static boolean enabled = true;
    private int toolbarColor;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * When set, the first track is started once both the service and the playlist are available;
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it, and it survives
     * recreation through saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can show it once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded;
    /**
     * Refresh menu item, null until the options menu is created or when the item was removed.
     */
    private MenuItem refreshItem;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeColor, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int appIcon = -1;
    /**
     * Starting tint for controls; applyThemeColors replaces both colors from the toolbar theme
     * during onCreate.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Each flag gates one row context menu entry and the matching handler in
     * onContextItemSelected, so turning one off hides the entry and ignores a stale selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the action bar; when false it is removed from the
     * menu.
     */
    private boolean shareInActionBar = true;

    /**
     * The screen's own playlist; after binding it may be replaced by the service's instance so
     * both share one current index and playback state.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private String statusText;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop, so onStart and playTrackAt do
     * not bind a second time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose weak-style reference may yield null, which is
            // why the code below checks audioService before using it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and title right away so they reflect whatever the
            // service was already doing before this screen bound to it.
            updatePlaybackUi();

            // If the service is paused on this screen's playlist, the current time starts blinking
            // to show the paused state.
            if(audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getState();
                if(state == AudioService.PlaybackState.Paused) {
                    if(timeBlinker != null)
                        timeBlinker.start();
                }
            }

            // Reconciles the two playlists: an empty service gets the local playlist, while a
            // service already holding an equivalent playlist has its instance adopted here and
            // handed to the adapter, so the list shows the service's current track and state.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if(playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // autoPlayTrack comes from the launching intent. The track is started only when
                // the service is stopped, or paused on a different playlist, so an equivalent
                // playlist that is already playing is not restarted; for example AutoPlayTrack 2
                // with a stopped service plays row 2. It is reset either way so it fires once.
                if(autoPlayTrack >= 0) {
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if(pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are taken from the stored preferences, which is where setShuffleMode and
            // setRepeatMode persist the user's choice.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; onStart binds again only while both flags are false.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Connection to the cache service; once connected it is pointed at its data file and told to
     * preload this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Selects the shared cache data file first, then preloads the file specific to this
            // screen.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio272838_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the loader on disconnect means nothing keeps using it after the cache
            // service goes away.
            playlistLoader = null;
        }
    };

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * Each timer tick flips the current-time label between visible and invisible, producing a
     * blink while playback is paused; the null check covers ticks before the label has been looked
     * up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Visibility to apply on the next blink tick; it toggles after each tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Pending ringtone request as a STORAGE_PERMISSION_* code, -1 when none; it survives the round
     * trips through the permission dialog, the system permission prompt and the write-settings
     * screen.
     */
    private int permissionRequestType = -1;
    /**
     * Ringtone kinds handed to SetRingtoneService and getRingtoneTypeName;
     * requestRingtonePermission and onRequestPermissionsResult translate the STORAGE_PERMISSION_*
     * codes into these values.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 4;

    /**
     * Playlist index of the track awaiting permission, -1 when none; reset together with
     * permissionRequestType.
     */
    private int permissionRequestTrack = -1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_CODE = 50;
    /**
     * These codes double as runtime permission request codes, so onRequestPermissionsResult can
     * tell which sound kind was being set.
     */
    private static final int STORAGE_PERMISSION_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int STORAGE_PERMISSION_ALARM_SOUND = 3;

    /**
     * Content view of the track info dialog; inflated in onCreateDialog, filled in onPrepareDialog
     * and read for its scroll position in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Track info dialog content is kept in fields so the dialog can be rebuilt with the same text
     * and scroll position after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, and it is saved so a
     * recreated screen can restart the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, cancelled from the progress dialog's cancel handler or in onDestroy.
     */
    InfoTask trackInfoTask;
    /**
     * True while the track info dialog should be visible; saved in instance state and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Live stream URL whose last metadata lookup returned nothing; a later info request for the
     * same URL skips the network lookup and shows the empty result at once.
     */
    volatile String lastFailedUrl;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on the main thread.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means nothing to auto-play.
     */
    private int autoPlayTrack = -1;

    /**
     * A null URL is never new, so a live stream without a URL goes straight to the empty info
     * result; for example url "a" with lastFailedUrl "a" gives false and with "b" gives true.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * For example, title "Song" with artist "Band" and detail "Live" gives "Song (Band, Live)". An
     * empty title falls back to the url. A null item or an empty text gives an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        // Starts empty so a null item yields an empty result.
        String text = "";
        if(item != null) {
            text = item.title;
            if(text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String detail = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDetail = detail != null && detail.length() > 0;
                // The bracketed part lists album, artist and year in that order, each only when
                // non-empty; for example album "Hits", artist "Band" and year "1999" give "Song
                // (Hits, Band, 1999)".
                if(hasAlbum || hasArtist || hasDetail) {
                    text += " (";
                    if(hasAlbum) {
                        text += album;
                        if(hasArtist)
                            text += ", " + artist;
                        if(hasDetail)
                            text += ", " + detail;
                    } else if(hasArtist) {
                        text += artist;
                        if(hasDetail)
                            text += ", " + detail;
                    } else if(hasDetail)
                        text += detail;
                    text += ")";
                }

                // Remote items also carry their URI, separated from the text by a space.
                if(item.isRemote()) {
                    if(text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
            } else {
                text = "";
                String url = item.uri;
                if(url != null && url.length() > 0)
                    text = item.uri;
            }
        }

        // Non-empty text is wrapped in the listening_to string; an empty result stays empty so
        // callers can fall back to the app name.
        String result = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return result;
    }

    /**
     * Records the pending request first, because the dialog callbacks and
     * onRequestPermissionsResult need the type and track later. Without the storage permission it
     * either explains first or asks directly, using the type as request code; with it, it sets the
     * sound immediately and clears the pending request.
     */
    private void requestRingtonePermission(final int type, int track) {
        permissionRequestType = type;
        permissionRequestTrack = track;
        // Writing a track out as a system sound needs external storage write access.
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before, so a rationale dialog is shown
            // before asking again.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored field as request code; it still holds the type
                                // recorded above unless another request replaced it while the
                                // dialog was open.
                                ActivityCompat.requestPermissions(Audio272838.this, new String[] { permission }, permissionRequestType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending request so a
                                // later grant cannot act on it.
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without a button also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            } else
                ActivityCompat.requestPermissions(this, new String[] { permission }, type);
        } else {
            // Already granted: each storage code maps to its ringtone kind, using the track
            // recorded above.
            switch(type) {
                case STORAGE_PERMISSION_RINGTONE:
                    setRingtoneFromTrack(permissionRequestTrack, TYPE_RINGTONE);
                    break;
                case STORAGE_PERMISSION_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(permissionRequestTrack, TYPE_NOTIFICATION_SOUND);
                    break;
                case STORAGE_PERMISSION_ALARM_SOUND:
                    setRingtoneFromTrack(permissionRequestTrack, TYPE_ALARM_SOUND);
                    break;
            }

            // The request has been handled, so the pending state is cleared.
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds as the maximum age; onCreate passes DAYS normally and 0 while track info is
     * showing or pending. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev341420.app748147.Audio272838.PlaylistManager.action.LOAD", null, this, Audio272838_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272838_playlist.json");
        loadIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Posted when the progress dialog is prepared without an item to fetch, so that dialog is
     * simply closed.
     */
    class TrackInfoErrorRunnable implements Runnable {
        Audio272838 activity;

        TrackInfoErrorRunnable(Audio272838 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * Carries an item and optional metadata back to showTrackInfo on the main thread; the
     * two-argument constructor leaves metadata null, which shows only the item's own title and
     * description.
     */
    class TrackPreparedRunnable implements Runnable {
        Audio272838 activity;
        AudioItem item;
        StreamMetadata metadata;

        TrackPreparedRunnable(Audio272838 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        TrackPreparedRunnable(Audio272838 activity, AudioItem item, StreamMetadata metadata) {
            this.activity = activity;
            this.item = item;
            this.metadata = metadata;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Result listener for a live stream metadata lookup; both outcomes clear the pending fetch
     * state so a new request can start, then post the result to the main thread.
     */
    class TrackLoadCallback implements StreamInfoTask2.ResultListener {
        private Audio272838 activity;
        private AudioItem item;

        TrackLoadCallback(Audio272838 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(StreamMetadata result) {
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            if(uiHandler != null)
                uiHandler.post(new TrackPreparedRunnable(activity, item, result));
        }

        public void onError(String message) {
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            if(uiHandler != null)
                uiHandler.post(new TrackPreparedRunnable(activity, item, null));
        }
    }

    /**
     * Result listener for non-stream items; success and error post the same runnable without
     * metadata, so the dialog shows the item's own title and description either way.
     */
    class TrackInfoCallback implements TrackInfoListener {
        private Audio272838 activity;
        private AudioItem item;

        TrackInfoCallback(Audio272838 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo result) {
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            if(uiHandler != null)
                uiHandler.post(new TrackPreparedRunnable(activity, item));
        }

        public void onError(String message) {
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            if(uiHandler != null)
                uiHandler.post(new TrackPreparedRunnable(activity, item));
        }
    }

    /**
     * Clears the fetch state, then posts the work so it runs on the main thread after the current
     * message even when called from it. The posted code closes the progress dialog, fills the
     * dialog fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if(uiHandler != null) {
            uiHandler.post (new Runnable() {
                public void run() {
                    removeDialog(3);
                    String extraInfo = "";
                    // Null metadata and the shared empty metadata both mean nothing was learned
                    // about the stream.
                    boolean haveData = metadata != null && metadata != StreamMetadata.empty();
                    if(!haveData) {
                        trackInfoTitle = item.title;
                    } else {
                        // With metadata the title becomes the item title, a blank line and the
                        // current song title, followed by status, listener counts and bitrate each
                        // on its own line.
                        String newLine = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status is shown as online and zero as offline.
                        extraInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newLine
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine
                                + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }
                    trackInfoShoutcast = extraInfo;

                    // This path never supplies artist, album or year, so they are cleared and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always opens scrolled to the top; only a restored dialog reuses
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that yielded no metadata is remembered so the next info
                    // request for it skips the lookup.
                    if((metadata == null || metadata == StreamMetadata.empty()) && item.type.isLiveStream() && isNewFailedUrl(item.uri))
                        lastFailedUrl = item.uri;
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; every other mode resets
     * the drawable and tints it with the dimmer secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if(shuffle != null) {
            switch(shuffleMode) {
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * SHUFFLE is chosen, then updates the icon, persists the choice and shows the optional
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when there is no local playlist or
            // hasSameOrder reports an order different from the local one.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Stored by enum name under PLAYLIST_MODE; getShuffleMode reads it back with
                // valueOf. commit writes synchronously so the value is on disk before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK and ALL_TRACKS are tinted with primaryColor to show repeat is on; OFF and any
     * other value use secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            switch(repeatMode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The call below replaces this filter, so the icon ends up tinted with
                    // primaryColor.
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, persists it under
     * REPEAT_MODE for getRepeatMode and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id; back or an
     * outside tap reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A playing service only counts when it holds this screen's playlist; exactly one of play and
     * pause is visible at a time, and the buttons are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if(playButton != null) {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if(pauseButton != null) {
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the label up once and caches it; onStop does not clear this cache.
     */
    private void setTotalTimeText(String text) {
        if(totalTimeView == null)
            totalTimeView = ((TextView)findViewById(R.id.time_total));
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Sets the local current index, then looks the item up through the adapter, so nothing happens
     * without an adapter, a valid row or a service. The playlist is handed to the service and the
     * play action is sent through startService, which keeps playback going independently of the
     * binding.
     */
    private void playTrackAt(int index) {
        if(playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next title update looks the title view up again.
            titleView = null;
            // Binding here covers a play request made before the onStart binding completed or
            // after it was lost.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION_SOUND and TYPE_ALARM_SOUND are accepted; any other
     * value throws, so callers must pass a TYPE_* value, not a STORAGE_PERMISSION_* code.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;
            case TYPE_ALARM_SOUND:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * The text is recorded even when the view is missing, because it is saved in instance state
     * and compared against no_track elsewhere.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if(titleView == null)
            titleView = ((TextView)findViewById(R.id.track_title));
        if(titleView != null)
            titleView.setText(title);
    }

    /**
     * Builds a playlist descriptor with the name, automatic source, stored modes and owner class,
     * publishes it as the manager's current playlist, then asks the manager to expand the track
     * resource arrays into it and save the result to the playlist file. Completion arrives as
     * PLAYLIST_EXPANDED; meanwhile the refresh spinner is shown.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev341420.app748147.Audio272838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272838_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio272838/playlist_748147_341420_272838";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist expander = builder.build();
        // Published before the service is started so the descriptor is in place when the manager
        // handles the EXPAND request.
        Audio272838_PlaylistManager.setCurrentPlaylist(expander);

        expandIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272838_track_files);
        expandIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272838_track_titles);
        expandIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272838_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272838_track_types);
        expandIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272838_playlist.json");
        expandIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * saved list position, then runs any pending auto-play with the same
     * stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if(recycler == null)
            return;

        if(recycler.getAdapter() == null)
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272838));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // Position written by savePlaybackState under listIndex in this activity's private
            // preferences; 0 when never saved.
            int scrollPos = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(scrollPos);
        }

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                // Here playing only means the service holds an equivalent playlist, whatever its
                // play state.
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playing))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if(pendingAutoPlay) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playing))
                    playTrackAt(0);
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Fixed preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the stored mode name, defaulting to OFF; valueOf throws if a stored name is not an
     * enum constant. The playlist, service and OFF fallbacks run only when getPlayerPrefs yields
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if(repeatMode == null) {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE and defaulting
     * to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if(shuffleMode == null) {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current index in this activity's preferences; nothing is written before
     * the layout manager exists.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist equivalent to the local one, whether that
     * playlist is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no runtime grant is needed to write system settings, so this is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
        return permission;
    }

    /**
     * Returns false only when the telephony manager reports PHONE_TYPE_NONE; the ringtone entry
     * and ringtone setting depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephonyManager = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephonyManager;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view; without a menu yet it records the
     * request for onCreateOptionsMenu instead.
     */
    private void showRefreshAction() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
            progressPending = true;
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    private void hideRefreshAction() {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        progressPending = false;
    }

    // True when the cached copy of a track exists on storage.
    private boolean isCacheFilePresent(String cacheFile) {
        // Also false when the cache service is not connected or the name is null or empty.
        return audioCacheService != null && cacheFile != null && cacheFile.length() > 0 && new File(audioCacheService.getPath(cacheFile)).exists();
    }

    // Hands the playlist to the service, keeping the service's current track if it plays the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is a different playlist altogether, the method returns
        // without touching the service. Otherwise the new playlist takes over the service's
        // current track and playback state before replacing the service's playlist.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkState();
                // An object already identical to the local playlist keeps its index; only an
                // equivalent but separate object needs the current track carried over.
                if(!servicePlaylist.isIdenticalTo(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the item
                    // actually playing; otherwise the playing item is searched for in the new
                    // playlist, first as an item and then by URI.
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if(currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                        } else
                            currentIndex = -1;
                    }
                    // An index not found, -1, leaves the new playlist's own current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The playback state is copied even when no index had to be carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Re-finds the seek bar each call, since onStop drops it. When the service holds this playlist
     * it enables seeking, shows duration and position, refreshes the title if blank or no_track,
     * installs the seek listener and sets the buttons; otherwise it resets everything to the
     * no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if(seekBar != null) {
            if(audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing meaningful is shown yet, so a title
                    // set by a broadcast is not overwritten.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    String timeText;
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, shown as 0:00 with an empty
                    // bar.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);
                    // Starts the once-a-second progress polling, which keeps rescheduling itself
                    // while the service plays.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also triggers this callback
                        // and must not seek back. Dragging while the service holds another
                        // playlist moves only the label.
                        if(fromUser && audioService != null) {
                            if(isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();
                // Rows are re-bound so they reflect the cleared playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the base screen; the lookups below rely on the screen's views being present
        // after this call.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272838_activity_title);

        // The music controls layout is inflated into the stub before the control buttons are
        // looked up, so controls inside that layout exist for those lookups.
        ViewStub wizardsStub = (ViewStub)findViewById(R.id.music_controls);
        if(wizardsStub != null) {
            wizardsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout.
            wizardsStub.setInflatedId(-1);
            View inflated = wizardsStub.inflate();
            if(inflated == null)
                wizardsStub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);
        button = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if(button != null)
            button.setOnClickListener(this);
        button = ((ImageButton)findViewById(R.id.indicator_repeat));
        if(button != null)
            button.setOnClickListener(this);

        // The list is required: later code calls recycler without null checks.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if(appIcon == -1)
            appIcon = AppInfo.getThemeColor(this);

        // True when the info dialog was showing or a fetch was in flight at save time; it makes
        // the playlist load use a maximum age of 0.
        boolean trackInfoPending;
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending fetch counts as pending info, so the progress dialog restored by the
            // system can restart it from trackInfoItem.
            if(trackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title immediately so the screen does not show a blank title before
            // the service reconnects.
            if(statusText != null)
                setTrackTitleText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            trackInfoPending = false;

        // The launching intent can request a track to play automatically; onServiceConnected or
        // refreshPlaylistView acts on it once both playlist and service exist.
        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is not already busy, a playlist that needs no expansion is built
        // synchronously from the resource arrays, while an expandable one is loaded from the saved
        // file. If the manager is busy, the screen waits for its broadcast instead of starting a
        // second job.
        if(!Audio272838_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272838_track_types, R.array.Audio272838_track_files);
            if(!playlistExpandable) {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio272838/playlist_748147_341420_272838";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio272838_track_files, R.array.Audio272838_track_titles, R.array.Audio272838_track_descriptions, R.array.Audio272838_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            } else {
                refreshNeeded = true;
                // For example a fresh start gives DAYS, one day, while a recreation with the info
                // dialog open gives 0.
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? DAYS : 0;
                loadPlaylist(maxAgeMillis);
            }
        } else {
            // On recreation playlistExpandable and refreshNeeded already came from saved state, so
            // they are computed only on a fresh start.
            if(savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio272838_track_types, R.array.Audio272838_track_files);

            // An expansion already under way shows the spinner right away.
            if(Audio272838_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the hardware volume keys change the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm != null ? wm.getDefaultDisplay() : null;
        if(display != null)
            lastRotation = display.getRotation();

        // -1 tells applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void onPause() {
        super.onPause();
        // Saving here captures the list position and current track whenever the screen leaves the
        // foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The request code is the STORAGE_PERMISSION_* code sent by requestRingtonePermission; a grant
     * sets the sound for the recorded track, a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case STORAGE_PERMISSION_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(permissionRequestTrack, TYPE_RINGTONE);
                break;
            case STORAGE_PERMISSION_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(permissionRequestTrack, TYPE_NOTIFICATION_SOUND);
                break;
            case STORAGE_PERMISSION_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(permissionRequestTrack, TYPE_ALARM_SOUND);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Returning from the write-settings screen: if the grant is now present, the flow continues
     * with the storage permission for the recorded type and track; otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case WRITE_SETTINGS_CODE:
                if(canWriteSettings()) {
                    if(permissionRequestType != -1 && permissionRequestTrack != -1)
                        requestRingtonePermission(permissionRequestType, permissionRequestTrack);
                } else {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the check to the shared checker under the "material" key.
        return parentChecker.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272838_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected void onUserLeaveHint() {
    }

    /**
     * Binds to the audio service unless a connection exists or is pending, registers the three
     * local receivers if not registered, and refreshes the UI, which shows the no-track state
     * until onServiceConnected runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start, so a preference changed elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the start action; the play intents built in onClick and
            // onContextItemSelected send the same value.
            intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, title, position, track and errors are handled by
        // AudioServiceReceiver.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Results from SetRingtoneService arrive here.
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Load, save, expand and error results from the playlist manager are handled by
        // PlaylistManagerReceiver.
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app748147.Audio272838.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels cache syncing, unbinds, unregisters
     * the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, since that job writes the playlist
        // file itself.
        if(playlistExpandable && !Audio272838_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound || serviceBinding) {
            // Unbinds a completed or a pending connection. serviceBinding is reset here as well.
            unbindService(audioConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart.
        titleView = null;
        seekBar = null;
        // Also clears any deferred spinner request.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running when the screen is destroyed is cancelled, and the fetch state is
        // cleared.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Stops the blink timer so it no longer toggles the label after the screen is gone.
        if(timeBlinker != null)
            timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated for a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; onCreate treats its presence as pending track info.
        if(trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise nothing
        // is written and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info is fetched; dialog 2 is the
     * track info dialog whose content view is kept in trackInfoView for onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the running fetch and clears its
                        // state so a late result does not reopen the info dialog.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            case 2:
                // Inflated without a parent because the dialog hosts it; the field keeps it for
                // filling and for saving its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or cancel clears the flag so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown, and starts the fetch
     * each time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                // Each optional section's heading, divider and text are shown together when the
                // field is non-empty and hidden together otherwise.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if(hasArtist) {
                        if(artistHeader != null)
                            artistHeader.setVisibility(View.VISIBLE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeader != null)
                            artistHeader.setVisibility(View.GONE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if(artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if(hasAlbum) {
                        if(albumHeader != null)
                            albumHeader.setVisibility(View.VISIBLE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeader != null)
                            albumHeader.setVisibility(View.GONE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if(albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if(hasYear) {
                        if(yearHeader != null)
                            yearHeader.setVisibility(View.VISIBLE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeader != null)
                            yearHeader.setVisibility(View.GONE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if(yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                    if(hasShoutcast) {
                        if(shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.GONE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if(shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if(hasDescription) {
                        if(descriptionHeader != null)
                            descriptionHeader.setVisibility(View.VISIBLE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scroll restoration is attached to the description section, so the
                            // saved offset is applied only when a description is present.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if(descriptionHeader != null)
                            descriptionHeader.setVisibility(View.GONE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if(descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
                break;

            // Starts fetching info for trackInfoItem, which onContextItemSelected or onCreate set
            // before the dialog was shown.
            case 3: {
                AudioItem item = trackInfoItem;
                if(item != null) {
                    // Live streams get a metadata lookup, unless the URL already failed, in which
                    // case the empty result is shown without the network.
                    if(item.type.isLiveStream()) {
                        if(isNewFailedUrl(item.uri)) {
                            trackInfoItem = item;
                            TrackLoadCallback callback = new TrackLoadCallback(this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else
                            showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        // Assets are read through a file descriptor from the app's assets; other
                        // items are read by URI.
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes the asset name; for example folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3". A null or empty
                                // folder leaves the name unchanged.
                                if(folder != null && !"".equals(folder)) {
                                    fileName = folder + '/' + fileName;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(fd);
                            } catch (IOException e) {
                                // A missing asset still opens the info dialog, showing only the
                                // item's own data.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post (new TrackPreparedRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else
                    if(uiHandler != null)
                        uiHandler.post(new TrackInfoErrorRunnable(this));
            }
                break;
        }
    }

    /**
     * Pins or removes the share item, keeps the refresh item only when refreshNeeded is set, and
     * applies a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareInActionBar) {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item must be stored before showRefreshAction, which needs it to attach the
        // progress view.
        if(refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unmatched repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenu = menu.findItem(R.id.shuffle_mode);
        if(submenu != null) {
            SubMenu sub = submenu.getSubMenu();
            if(sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(menuId);
                if(item != null)
                    item.setChecked(true);
            }
        }

        submenu = menu.findItem(R.id.repeat_mode);
        if(submenu != null) {
            SubMenu sub = submenu.getSubMenu();
            if(sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = sub.findItem(menuId);
                if(item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemClick(int position) {
        // A negative position means no valid row and is ignored.
        if(position < 0)
            return;

        playTrackAt(position);
        final String event = getAnalyticsEventName();
        final String label = getActivityTitleForAnalytics();

    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6
     * track info) and the item id carries the row position, which onContextItemSelected reads
     * back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; a null item gets the generic header
                // and no info entry.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry needs telephony, matching the check in setRingtoneFromTrack.
            if(ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position and the group id selects the action; -1 or an unknown group
     * goes to the superclass. Groups 11 to 19 cover caching and playback actions, 6 track info, 4
     * share and 1 to 3 the sound settings.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if(index != -1) {
            int group = menuItem.getGroupId();
            switch(group) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19: {
                    Playlist currentPlaylist = playlist;
                    boolean logEvent = false;
                    switch(group) {
                        case 13:
                            // Group 13 cancels a running download of the row's track on the
                            // connected cache service.
                            if(currentPlaylist != null && audioCacheService != null) {
                                AudioItem item = currentPlaylist.getItem(index);
                                if(item != null)
                                    audioCacheService.cancelDownload(item.uri);
                            }
                            break;

                        // Group 11 downloads the row's track and plays it once downloaded; live
                        // streams and non-cacheable items are skipped.
                        case 11:
                            if(currentPlaylist != null) {
                                AudioItem item = currentPlaylist.getItem(index);
                                if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                    // Separate ids from IdGenerator keep the two pending intents
                                    // below from matching and replacing each other.
                                    int requestCode = IdGenerator.nextId();
                                    String trackName = item.title;

                                    Intent launchIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this, AudioService.class);
                                    launchIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
                                    launchIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                                    if(currentPlaylist != null) {
                                        launchIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    launchIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272838_PlaylistManager.getActionPrefix());
                                    if(trackName != null && !trackName.isEmpty())
                                        launchIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", trackName);
                                    Intent loadIntent = Audio272838_PlaylistManager.createLoadIntent(this, "Audio272838_playlist.json");
                                    // The load intent lets the audio service reload the saved
                                    // playlist before playing the requested index.
                                    launchIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, launchIntent, 0);
                                    if(pendingIntent != null) {
                                        // With a connected cache service the download is queued
                                        // directly; otherwise the cache service is started with
                                        // the URI and the play-after-download intent.
                                        if(audioCacheService != null)
                                            audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                                        else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                        }
                                        logEvent = true;
                                    } else
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;

                        // Group 12 only downloads the row's track, without playing it afterwards.
                        case 12:
                            if(currentPlaylist != null) {
                                AudioItem item = currentPlaylist.getItem(index);
                                if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                    if(audioCacheService != null)
                                        audioCacheService.downloadFile(item.uri);
                                    else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                            break;

                        // Groups 14 and 15 both start the row's track.
                        case 14:
                        case 15:
                            playTrackAt(index);
                            logEvent = true;
                            break;

                        // Group 16 pauses, and group 17 below stops, only when the row is the
                        // service's current track of this playlist.
                        case 16:
                            if(audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                            break;

                        case 17:
                            if(audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                            break;

                        // Group 18 rewinds: the service's current track is sought to 0 and its
                        // stored progress cleared, while any other row only has its stored
                        // progress cleared; the list is redrawn when something was reset.
                        case 18:
                            if(audioService != null && currentPlaylist != null) {
                                boolean reset = false;
                                if(currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                    if(audioCacheService != null)
                                        audioCacheService.setProgress2(currentPlaylist.getUri(index), 0);
                                    reset = true;
                                } else if(audioCacheService != null) {
                                    audioCacheService.setProgress2(currentPlaylist.getUri(index), 0);
                                    reset = true;
                                }

                                if(reset) {
                                    RecyclerView.Adapter adapter = recycler.getAdapter();
                                    if(adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                            }
                            break;

                        // Group 19 deletes the cached copy of the row's track, directly or by
                        // starting the cache service with the DELETE action.
                        case 19:
                            if(currentPlaylist != null) {
                                AudioItem item = currentPlaylist.getItem(index);
                                if(item != null) {
                                    if(audioCacheService != null)
                                        audioCacheService.deleteCache(item.uri);
                                    else {
                                        Intent deleteIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item.uri);
                                        startService(deleteIntent);
                                    }
                                }
                            }
                            break;
                    }
                    if(logEvent) {
                        final String event = getAnalyticsEventName();
                        final String label = getActivityTitleForAnalytics();
                    }
                    break;
                }

                // Group 6 opens track info: the item is stored first because onPrepareDialog reads
                // it when the progress dialog is shown.
                case 6: {
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if(item != null) {
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Group 4 shares the row's formatted now-playing text, falling back to the app
                // name when that text is empty.
                case 4:
                    if(shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String message = formatNowPlaying(item);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appIcon));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Ringtone, alarm and notification entries share one flow: on Android below 6.0,
                // or with write-settings already granted, go straight to the storage permission;
                // otherwise ask for write-settings first and continue from onActivityResult.
                case 1:
                    if(ringtoneMenuEnabled) {
                        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || canWriteSettings())
                            requestRingtonePermission(STORAGE_PERMISSION_RINGTONE, index);
                        else
                            requestWriteSettingsPermission(STORAGE_PERMISSION_RINGTONE, index);
                    }
                    break;

                case 3:
                    if(alarmMenuEnabled) {
                        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || canWriteSettings())
                            requestRingtonePermission(STORAGE_PERMISSION_ALARM_SOUND, index);
                        else
                            requestWriteSettingsPermission(STORAGE_PERMISSION_ALARM_SOUND, index);
                    }
                    break;

                case 2:
                    if(notificationMenuEnabled) {
                        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || canWriteSettings())
                            requestRingtonePermission(STORAGE_PERMISSION_NOTIFICATION_SOUND, index);
                        else
                            requestWriteSettingsPermission(STORAGE_PERMISSION_NOTIFICATION_SOUND, index);
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Items not marked handled fall through to the superclass; the shuffle items never set
     * handled, so the superclass decides their return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Saves the list position and current track, then re-expands the playlist from the
            // resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                final String event = getAnalyticsEventName();
                final String label = getActivityTitleForAnalytics();

                handled = true;
                break;

            // Prefers the service's now-playing text plus the remote URI of its current item;
            // without a track it formats the local current item, and an empty result falls back to
            // the app name.
            case R.id.share: {
                String message = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = formatNowPlaying(currentItem);
                }

                if(message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appIcon));
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(send);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices apply only when a playlist exists; otherwise they are left to the
            // superclass.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if(handled)
            return true;
        else {
            boolean base = super.onOptionsItemSelected(item);
            if(base)
                return true;
        }

        return false;
    }

    /**
     * Coming back to an expandable playlist, the manager's last status decides the action:
     * EXPANDED re-expands from the resources and SAVED reloads the file with a one-day maximum
     * age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272838_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED) {
                long maxAge = DAYS;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Control buttons: play hands the playlist to the service and plays its current index (0
     * without a playlist); prev and next go through the service only when it holds this playlist,
     * and otherwise just move the local index and redraw.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    final String event = getAnalyticsEventName();
                    final String label = getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                if(isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if(id == R.id.next) {
                if(isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if(id == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle, starting from the
                // stored mode.
                Playlist.ShuffleMode current = getShuffleMode();
                if(current == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if(id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
                // from the stored mode.
                Playlist.RepeatMode current = getRepeatMode();
                switch(current) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Publishes the playlist as the manager's current playlist before the SAVE request, so it is
     * in place when the manager handles the request and writes it to the playlist file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev341420.app748147.Audio272838.PlaylistManager.action.SAVE", null, this, Audio272838_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272838_playlist.json");
        Audio272838_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops blinking and leaves the time visible; without a label the timer is left running.
     */
    private void stopTimeBlink() {
        if(timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones only, that the device has telephony; each
     * failure shows its own toast, and success hands the item, folder and type to
     * SetRingtoneService.
     */
    private void setRingtoneFromTrack(int track, int ringtoneType) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if(mounted) {
            Playlist currentPlaylist = playlist;
            if(currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(track) ? currentPlaylist.getItem(track) : null;
                if(item != null) {
                    if(!item.type.isLiveStream()) {
                        boolean telephony = hasTelephony();
                        if(telephony || ringtoneType != TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Records the pending request and explains why write-settings access is needed; OK opens the
     * system settings screen for this package, whose result returns to onActivityResult under
     * WRITE_SETTINGS_CODE.
     */
    private void requestWriteSettingsPermission(final int permissionType, int index) {
        permissionRequestType = permissionType;
        permissionRequestTrack = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                        startActivityForResult(intent, WRITE_SETTINGS_CODE);
                    }
                    break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Reuses one Toast so consecutive messages replace each other instead of queuing; null or
     * empty text is ignored.
     */
    private void showToast(String toastText) {
        if(toastText != null && toastText.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist becomes the screen's
     * playlist with the stored modes, is synced to the service, shown and, for a load, saved
     * again; a missing saved playlist triggers expansion; errors only hide the spinner for
     * expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if("com.mivorio.dev341420.app748147.Audio272838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so the comparison is against the
                // playlist the service may still hold from before.
                boolean replacePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio272838_PlaylistManager.getCurrentPlaylist();
                if(managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving the loaded playlist writes the stored modes applied above back into
                    // the file.
                    savePlaylist();

                    // The service gets the new playlist when it had none or held the previous
                    // equivalent one; a service playing an unrelated playlist is left alone.
                    if(replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Resumes the paused blink when the service is paused on this playlist.
                    if(audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if(state == AudioService.PlaybackState.Paused) {
                            if(timeBlinker != null)
                                timeBlinker.start();
                        }
                    }
                }
            } else if("com.mivorio.dev341420.app748147.Audio272838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev341420.app748147.Audio272838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist;
                replacePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio272838_PlaylistManager.getCurrentPlaylist();
                if(managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if("com.mivorio.dev341420.app748147.Audio272838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev341420.app748147.Audio272838.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // The status is sent by enum name; valueOf throws for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every service broadcast unless the service holds this screen's playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if(!isCurrentPlaylistPlaying())
                return;

            if("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                // The state arrives as a PlaybackState enum name.
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    // Stopped resets bar, time and buttons and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    // Preparing shows the new title and the pause button at once, before the track
                    // starts.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Playing runs a full refresh, which also restarts the progress polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused switches to the play button and starts blinking the time.
                    case Paused:
                        updatePlayButtons(false);
                        if(timeBlinker != null)
                            timeBlinker.start();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so their appearance follows the new
                // state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar reference is cached.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
                // An empty title means no track; a real title arriving while the service is
                // stopped is blanked, so a stopped screen does not show a stale title.
                if(title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    title = "";
                setTrackTitleText(title);
            } else if("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    // Errors replace the title text, so the message stays visible until the next
                    // title update.
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Polls the service once a second while it plays and reschedules itself only while playing, so
     * pausing or stopping ends the loop; it does nothing after onStop has dropped the seek bar.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    String timeText;
                    // RecyclerView.NO_POSITION is -1, the same value updatePlaybackUi treats as no
                    // position.
                    if(position != RecyclerView.NO_POSITION) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reconciles the cache service's records for every playlist track with the files on storage
     * and with the service's playback state, off the main thread; the activity field must be set
     * before execute. It returns whether anything changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272838 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                // Both flags come from the same offline preference, so file checks and automatic
                // downloads are on or off together.
                boolean checkFiles = CachePrefs.isOfflineEnabled();
                boolean autoDownload = CachePrefs.isOfflineEnabled();
                if(activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrent only matters together with playing, so the item compared against
                    // when the service plays another playlist has no effect.
                    AudioItem serviceItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for(int count = 0; count < size && !isCancelled(); ++count) {
                        AudioItem item = activity.playlist.getItem(count);
                        if(item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(serviceItem);
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if(cacheItem.cached) {
                                    // A cached flag is cleared when its file is missing or file
                                    // checks are off.
                                    if(!checkFiles || !activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(checkFiles && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued entries are downloaded automatically when offline mode is
                                // on and the item is cacheable and not a live stream.
                                if(autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if(currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    if(!playing || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if(playing && isCurrent) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-presence rules apply.
                    int size = activity.playlist.size();
                    for(int count = 0; count < size && !isCancelled(); ++count) {
                        AudioItem item = activity.playlist.getItem(count);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!checkFiles || !activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Redraws only when the task finished uncancelled and changed something.
            if(!isCancelled() && changed) {
                if(activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A given toolbar color paints the music controls background; the text color then becomes the
     * controls' tint.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColorMaybe, int textColor) {
        if(primaryColorMaybe != -1) {
            toolbarColor = primaryColorMaybe;
            LinearLayout linearLayout = ((LinearLayout)findViewById(R.id.music_controls));
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * -1 derives the primary color from the toolbar theme, otherwise the argument is used; the
     * secondary color starts as the primary and is replaced by the theme's secondary color when a
     * toolbar theme exists.
     */
    private void applyThemeColors(int primaryColorMaybe) {
        if(primaryColorMaybe == -1) {
            int toolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarId));
            }
        } else
            primaryColor = primaryColorMaybe;
        secondaryColor = primaryColor;
        int toolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarId), primaryColor);
        }

        // Playback buttons, title and time labels use the primary color; the shuffle and repeat
        // indicators below use the secondary color.
        ImageView ibPlay = (ImageView)findViewById(R.id.play);
        if(ibPlay != null)
            ibPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView ibPause = (ImageView)findViewById(R.id.pause);
        if(ibPause != null)
            ibPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null)
            titleText.setTextColor(primaryColor);

        TextView timeText = (TextView)findViewById(R.id.time_current);
        if(timeText != null)
            timeText.setTextColor(primaryColor);

        ImageView ib = (ImageView)findViewById(R.id.prev);
        if(ib != null)
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ib = (ImageView)findViewById(R.id.next);
        if(ib != null)
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ib = (ImageView)findViewById(R.id.indicator_shuffle);
        if(ib != null)
            ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ib = (ImageView)findViewById(R.id.indicator_repeat);
        if(ib != null)
            ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        timeText = (TextView)findViewById(R.id.time_total);
        if(timeText != null)
            timeText.setTextColor(primaryColor);
    }
}
