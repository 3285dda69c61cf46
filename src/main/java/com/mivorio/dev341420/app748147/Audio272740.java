/*
 * Runs a playlist screen for audio tracks: a RecyclerView of items plus play, pause, previous,
 * next, shuffle and repeat controls. Playback is delegated to a bound AudioService, and per-track
 * caching to AudioCacheService when it is connected. The playlist is either built at once from
 * resource arrays or, when expandable, requested from Audio272740_PlaylistManager through load,
 * expand and save intents whose results return as local broadcasts. onStart binds the player and
 * registers three receivers, and onStop undoes both, so code reached from callbacks must tolerate
 * audioService being null. A long press opens a context menu whose group ids route to ringtone
 * setting, sharing or a track-info dialog filled by background loaders.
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

public class Audio272740 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable passes it this activity and the string
     * "material" and returns its answer unchanged.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * True when Playlist.isExpandable reports that the resource arrays must go through the
     * playlist manager. It then drives loading in onCreate, reloading in onRestart and saving in
     * onStop, and it survives rotation through the saved-state bundle under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * While true, refreshList and onServiceConnected start track 0 once both the playlist and the
     * service exist, and then clear it, so it fires at most once.
     */
    private boolean autoPlayPending;

    /**
     * The playlist shown in the list. onServiceConnected may swap in the service's own instance
     * when both describe the same playlist, after which current-index changes made here are made
     * on the object the service plays.
     */
    private Playlist playlist;
    private PlaylistLoader cacheTaskHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Reused by showToast so that a new message replaces the text of the visible toast instead of
     * queuing another one behind it.
     */
    private Toast toast = null;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested
     * marks a bindService call that has been made, so onStart does not bind twice and onStop knows
     * it must unbind even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Flipped on every blink tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Holds the refresh item only while the options menu contains one; showRefreshProgress needs
     * it to swap in the progress view, and without it the request is only remembered in
     * progressActive.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept. It is set from
     * playlistExpandable in onCreate and restored from the bundle after rotation.
     */
    private boolean needRefresh;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once the refresh item is created. It is saved across rotation as
     * StartProgressWhenActionReady.
     */
    private boolean progressActive;
    private int toolbarColor;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty. Example: title
     * "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". Without a title
     * the uri alone is used. The text is passed through the listening_to string; an empty text
     * gives an empty result.
     */
    private String buildNowPlayingText(AudioItem trackItem)
    {
        // The text is built in steps: the title, then an optional bracketed list of details, then,
        // for remote tracks, the uri. Items without a title fall back to the uri alone, and a null
        // item or a blank title with a blank uri leaves this empty.
        String playingText = "";

        if (trackItem != null) {
            String title = trackItem.title;
            String artist = trackItem.artist;
            String album = trackItem.album;
            String year = trackItem.year;

            if (title != null && title.length() > 0) {
                playingText = title;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are joined by a comma and space in the fixed order artist, album, year,
                // skipping blanks. Example: title "Intro", album "Live" and year "2001" with no
                // artist give "Intro (Live, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    playingText += " (";
                    if (hasArtist) {
                        playingText += artist;
                        if (hasAlbum) {
                            playingText += ", " + album;
                            if (hasYear) {
                                playingText += ", " + year;
                            }
                        } else if (hasYear) {
                            playingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        playingText += album;
                        if (hasYear) {
                            playingText += ", " + year;
                        }
                    } else if (hasYear) {
                        playingText += year;
                    }
                    playingText += ")";
                }
                // A remote track also gets its uri appended after a space, so "Intro (Live)"
                // becomes "Intro (Live)" followed by a space and the uri. Local tracks show only
                // the title part.
                if (trackItem.isRemote()) {
                    if (playingText.length() > 0) {
                        playingText += " ";
                    }
                    playingText += trackItem.uri;
                }
            } else {
                String source = trackItem.uri;
                if (source != null && source.length() > 0) {
                    playingText = trackItem.uri;
                }
            }
        }

        // getString fills the listening_to placeholder with the assembled text. Returning an empty
        // string instead lets both share paths test for length 0 and fall back to the app name.
        return playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "";
    }

    /**
     * Created and registered in onStart, unregistered and nulled in onStop; null therefore means
     * the receiver is not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * -1 means not yet read. onCreate fills it from AppInfo.getThemeColor, and the share fallbacks
     * pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * Carry a ringtone request across the asynchronous permission steps: the code picks ringtone,
     * notification or alarm (1 to 3), and the type is the playlist position from the menu item id.
     * -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the views, and onSaveInstanceState stores them, so the dialog is rebuilt after rotation
     * without loading the info again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is set before DIALOG_INFO_TASK is shown, read by
     * onPrepareDialog to choose a loader, cleared when a result arrives or the spinner is
     * cancelled, and saved across rotation.
     */
    AudioItem pendingTrackItem;
    /**
     * The loader running for pendingTrackItem, kept so that cancelling the spinner or destroying
     * the activity can stop it.
     */
    InfoTask infoLoadTask;
    /**
     * The uri of the last live stream whose metadata came back empty. hasNewTrackInfo returns
     * false for it, so asking again for that stream skips the fetch and shows the basic info at
     * once.
     */
    volatile String lastBadHtml;
    private CacheSyncTask infoTask;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Tint colours for the controls. applyToolbarColors replaces both from the toolbar theme, and
     * the indicator methods use primary for an active shuffle or repeat mode and secondary for an
     * inactive one.
     */
    private int colorPrimary = 0xDFFFFFFF;
    private int colorSecondary = 0xDFFFFFFF;
    /**
     * Switches for the context-menu and share entries. The selection handler checks each flag
     * again, so a disabled entry does nothing even if it reaches onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio272740_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static boolean initialized = true;

    /**
     * Returns "audio_event", built from the lower-cased type name.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Connection for AudioService. On connect it reconciles playlists: a service without one
     * adopts this screen's, and a service holding the same playlist makes this screen switch to
     * the service's instance. A different playlist in the service is left alone. Then any autoplay
     * request is honoured and the indicators are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Here we load our service from the binder...
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update UI once service is connected
            updateUi();

            // Opening the screen on a paused session of this playlist starts the time display
            // blinking, the same as the Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service playlist is replaced outright. The start offset is zeroed and
                // auto-resume switched off before anything is played.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // Taking the service's instance lets the list show its current track and
                    // playback state. The adapter is repointed to that same object so rows and
                    // service agree.
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // autoPlayTrack comes from the AutoPlayTrack intent extra. It plays only when the
                // service is stopped, or paused on another playlist, so reopening the screen does
                // not restart what is already playing. Either way it is reset to -1, e.g. extra 3
                // with the service stopped plays index 3 once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the modes stored in preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops; audioService keeps its reference, and playTrack rebinds
            // when it finds serviceBound false.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it switches the service to audio_cache.dat and
     * preloads Audio272740_cache.dat. Until it connects, the cache menu actions send intents to
     * AudioCacheService instead of calling it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Here we load our service from the binder...
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Audio272740_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheTaskHolder = null;
        }
    };
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    // Blinks the current time while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick sets visibility from the old blinkState and then flips it.
                    // stopBlink forces the view visible again, so the time is never left hidden
                    // after blinking ends.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            });
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and removed
     * in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Stores the first fully visible row under listIndex in this activity's private preferences,
     * which refreshList reads back to restore the scroll position. -1, returned when no row is
     * fully visible, is saved as 0. With a playlist it also stores the playback state name and the
     * current index. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {

                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Dialog ids for showDialog: DIALOG_INFO_TASK is the spinner while info loads, DIALOG_INFO the
     * result. The permission request codes 1 to 3 equal the matching context-menu group ids and
     * select the sound type in requestStoragePermissionFor and onRequestPermissionsResult.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_INFO_TASK = 3;
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;

    // Context menu group ids
    private static final int CONTEXTMENU_RINGTONE = 1;
    private static final int CONTEXTMENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXTMENU_ALARM_SOUND = 3;
    private static final int CONTEXTMENU_SHARE = 4;
    /**
     * Every entry carries the playlist position as its item id, and onContextItemSelected
     * dispatches on these group ids.
     */
    private static final int CONTEXTMENU_TRACK_INFO = 6;
    private static final int CONTEXTMENU_PLAY_SONG = 11;
    private static final int CONTEXTMENU_CACHE_DOWNLOAD_SONG = 12;
    private static final int CONTEXTMENU_CACHE_CANCEL_DOWNLOAD_SONG = 13;
    private static final int CONTEXTMENU_PLAY = 14;
    private static final int CONTEXTMENU_PLAY_TRACK = 15;
    private static final int CONTEXTMENU_PAUSE_TRACK = 16;
    private static final int CONTEXTMENU_STOP_TRACK = 17;
    private static final int CONTEXTMENU_RESTART_TRACK = 18;
    private static final int CONTEXTMENU_CACHE_DELETE_CACHED_SONG = 19;

    /**
     * True while the info dialog should show content. onPrepareDialog skips filling views when
     * false, and both the OK button and cancelling reset it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Compares with isSameAs rather than reference equality. It returns false when either the
     * service or the playlist is missing, which callers use to ignore another screen's playback.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            return (playlist.isSameAs(currentPlaylist));
        }

        return false;
    }

    /**
     * Builds each managed dialog once per id. Android then reuses it and calls onPrepareDialog
     * before every showing, which is where the content is filled in.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_INFO_TASK:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner stops the loader and forgets the track. removeDialog
                // discards the dialog so the next request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_INFO_TASK);
                        }
                    }
                });

                dialog = progress;
                break;
            case DIALOG_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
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
                        });

                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For DIALOG_INFO_TASK it starts the loader that suits the pending track. For DIALOG_INFO it
     * copies the stored trackInfo fields into the views. Every loader path ends in showTrackInfo,
     * which removes the spinner and shows DIALOG_INFO.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_INFO_TASK:
                final AudioItem track = pendingTrackItem;
                if (track != null) {
                    // Live streams use StreamInfoTask2 for server metadata. A uri already known to
                    // return nothing skips the request and shows empty metadata at once.
                    if (track.type.isLiveStream()) {
                        if (!hasNewTrackInfo(track.uri)) {
                            showTrackInfo(track, StreamMetadata.empty(), null);
                            return;
                        }
                        pendingTrackItem = track;
                        StreamInfoTask2.ResultListener callback
                                = new StreamInfoTask2.ResultListener() {
                            @Override
                            public void onResult(final StreamMetadata metadata) {
                                Audio272740.this.showTrackInfo(track, metadata, null);
                            }
                        };
                        StreamInfoTask2 metadataTask = new StreamInfoTask2(callback);
                        infoLoadTask = metadataTask;
                        metadataTask.execute(new String[]{track.uri});
                    } else {
                        pendingTrackItem = track;
                        TrackInfoListener callback
                                = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                Audio272740.this.showTrackInfo(track, null, info);
                            }
                        };
                        // Assets are opened through AssetManager, prefixed by the playlist folder
                        // when one is set. Example: folder "music" and uri "a.mp3" open
                        // "music/a.mp3"; a blank folder opens "a.mp3".
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoLoadTask = assetTask;
                            try {
                                String file = track.uri;

                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + '/' + file;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(file);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoadTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(track, null, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track that is not a live stream is read by StreamInfoTask
                            // from its uri.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoLoadTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // With no pending track there is nothing to load, so the spinner is removed;
                    // the post runs the removal after onPrepareDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_INFO_TASK);
                            }
                        });
                    }
                }
                break;
            case DIALOG_INFO:
                // A false flag means the dialog was closed, so the views are left untouched. After
                // a rotation the flag and fields come from the bundle and refill the rebuilt
                // dialog.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView == null) {
                    break;
                }
                TextView textView = null;
                View heading = null;
                View divider = null;
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A blank title falls back to the track_has_no_title string instead of hiding
                    // its row, unlike the other sections.
                    String placeHolder = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : (getString(R.string.track_has_no_title));
                    title.setText(placeHolder);
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section below follows one rule: a null or empty value hides its heading,
                // divider and text together, and any other value shows all three with the text
                // set.
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position of the info dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting runs the scroll after the pending layout pass, when the
                            // description's height is known, and restores the offset saved in
                            // onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called from loader callbacks and error paths. It clears the loader state at once, then posts
     * the UI work to the main handler, where the spinner is removed, the trackInfo fields filled
     * and DIALOG_INFO shown. Live streams pass metadata, files pass tags, and either may be null
     * on failure.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final TrackInfo tags) {
        infoLoadTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_INFO_TASK);
                    // StreamMetadata.empty() is compared by reference, so only that shared
                    // instance, or null, counts as no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String str = System.getProperty("line.separator");

                        // A non-empty song title is placed two line separators below the item
                        // title; otherwise the item title is used alone.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + str + str + metadata.getSongTitle() : item.title;
                        // The shoutcast section lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line. Any nonzero status counts as online.
                        trackInfoShoutcast =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + str
                                        + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                        + str
                                        + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                        + str
                                        + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                        + str
                                        + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from a file's tags; without tags they are blank,
                    // so those sections are hidden, and the scroll offset starts at the top.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);

                    // An empty result for a live stream records its uri in lastBadHtml, so the
                    // next request for it goes straight to showTrackInfo without a fetch. The
                    // hasNewTrackInfo test skips rewriting the same uri.
                    if ((metadata == null || metadata == StreamMetadata.empty()) && item.type.isLiveStream() && hasNewTrackInfo(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * False for null and for the uri already recorded as returning no metadata; true for any other
     * uri.
     */
    private boolean hasNewTrackInfo(String str) {
        return (str != null) && (!str.equals(lastBadHtml));
    }

    /**
     * Created on the thread that builds the activity, so every runnable posted through it runs on
     * the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second while it reports playing. It stops rescheduling
     * itself as soon as playback is not playing, and updateUi starts it again. A position of -1
     * shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Wires up the controls, restores dialog and refresh state from the bundle, reads the autoplay
     * extra, then either builds the playlist from resources at once or asks the playlist manager
     * to load it. Binding to the service waits for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272740_activity_title);

        // The controls layout is inflated into the stub; NO_ID leaves the inflated root with the
        // id from its own layout. The buttons below are then found by their ids.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton btn;

        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }


        // recyclerView is used without a null check here and in several methods, so the layout
        // must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        // These fields are restored before the load decision below, which checks whether the info
        // dialog was showing or loading, and so onPrepareDialog can refill the dialog.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");


        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. The track is started later, once both the playlist and the
            // service are ready, by onServiceConnected or refreshList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;



        // While the manager is already loading, no new request is sent; the result arrives through
        // the receiver registered in onStart.
        if (!Audio272740_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272740_track_types, R.array.Audio272740_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // firstSave chooses the age limit sent with the load request: 86400000 ms
                // normally, 0 when the info dialog was showing or loading before a restart.
                boolean firstSave = true;
                if (showingTrackInfo || pendingTrackItem != null) {
                    firstSave = false;
                }

                loadPlaylist(firstSave ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built synchronously from the four parallel
                // resource arrays, tagged with this class as owner and the stored modes, and shown
                // at once without a manager round trip.
                Playlist.PlaylistExpander builder
                        = new Playlist.PlaylistExpander(this);

                builder.name = "Audio272740/playlist_748147_341420_272740";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio272740_track_files,
                        R.array.Audio272740_track_titles,
                        R.array.Audio272740_track_descriptions,
                        R.array.Audio272740_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();

            }
        } else {
            // On a fresh start during a load the expandable flag is recomputed, as there is no
            // bundle to restore it from; with a bundle the restored value stands.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio272740_track_types, R.array.Audio272740_track_files);
            }
            // An expansion in progress shows the spinner. Before the menu exists,
            // showRefreshProgress only records progressActive for onCreateOptionsMenu.
            if (Audio272740_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);

    }

    private int displayRotation = -1;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries carry the playlist position as item id. The ringtone entry appears only when
     * hasPhone is true, as setRingtone refuses a ringtone without a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu ctxMenu, int position) {
        // The group IDs are used in onContextItemSelected below.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                ctxMenu.setHeaderTitle(track.title);
                ctxMenu.add(CONTEXTMENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                ctxMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhone()) {
                ctxMenu.add(CONTEXTMENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                ctxMenu.add(CONTEXTMENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                ctxMenu.add(CONTEXTMENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                ctxMenu.add(CONTEXTMENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set when the menu was built; -1 goes to the
        // superclass.
        int requestType = item.getItemId();
        if (requestType != -1) {
            Intent shareIntent;
            String description;
            AudioItem trackItem;

            switch (item.getGroupId()) {
                // Each sound case first needs write-settings access on Android 6.0 and later, then
                // storage permission. Every step stores the request, so setRingtone can finish it
                // after the asynchronous answer.
                case CONTEXTMENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        int requestCode = PERMISSIONS_REQUEST_RINGTONE;

                        if (canWriteSettings()) {
                            requestStoragePermissionFor(requestCode, requestType);
                        } else {
                            requestWriteSettingsPermission(requestCode, requestType);
                        }
                        return true;
                    }
                    break;
                case CONTEXTMENU_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        int requestCode = PERMISSIONS_REQUEST_NOTIFICATION_SOUND;

                        if (canWriteSettings()) {
                            requestStoragePermissionFor(requestCode, requestType);
                        } else {
                            requestWriteSettingsPermission(requestCode, requestType);
                        }

                        return true;
                    }
                    break;
                case CONTEXTMENU_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        int requestCode = PERMISSIONS_REQUEST_ALARM_SOUND;

                        if (canWriteSettings()) {
                            requestStoragePermissionFor(requestCode, requestType);
                        } else {
                            requestWriteSettingsPermission(requestCode, requestType);
                        }

                        return true;
                    }
                    break;
                // Sharing uses the buildNowPlayingText text and falls back to the app name when it
                // is empty. A missing playlist or item shows a toast and starts nothing.
                case CONTEXTMENU_SHARE:
                    if (shareMenuEnabled) {
                        shareIntent = null;

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(requestType);
                            if (currentItem != null) {
                                description = buildNowPlayingText(currentItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(Audio272740.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio272740.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {

                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // The track must be stored before showDialog, because onPrepareDialog reads
                // pendingTrackItem to choose a loader.
                case CONTEXTMENU_TRACK_INFO:
                    if (playlist != null) {
                        trackItem = playlist.getItem(requestType);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;

                            // Build loading dialog
                            showDialog(DIALOG_INFO_TASK);
                        }
                    }
                    break;
                case CONTEXTMENU_PLAY:
                case CONTEXTMENU_PLAY_TRACK:
                    playTrack(requestType);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Stop and pause act only when this playlist is the service's and the position is
                // its current track, so a long press on another row cannot stop the playing one.
                case CONTEXTMENU_STOP_TRACK:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(requestType)) {

                            Intent stopIntent;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case CONTEXTMENU_PAUSE_TRACK:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(requestType)) {

                            Intent pauseIntent;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                // Restart seeks the playing track to 0, and for any track resets the cached
                // progress to 0 when the cache service is bound. The list is redrawn only when
                // something was reset.
                case CONTEXTMENU_RESTART_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean shortAudio = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(requestType)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(requestType), 0);
                            }
                            shortAudio = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(requestType), 0);
                            shortAudio = true;

                        }
                        if (shortAudio) {
                            RecyclerView.Adapter adapt = recyclerView.getAdapter();
                            if (adapt != null) {
                                adapt.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                // Downloads are allowed only for cacheable tracks that are not live streams.
                // Without a bound cache service the request goes out as a DOWNLOAD intent with
                // autoplay off.
                case CONTEXTMENU_CACHE_DOWNLOAD_SONG:
                    if (playlist != null) {

                        trackItem = playlist.getItem(requestType);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                case CONTEXTMENU_CACHE_CANCEL_DOWNLOAD_SONG:
                    if (playlist != null && audioCacheService != null) {
                        trackItem = playlist.getItem(requestType);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                            return true;
                        }
                    }
                    break;
                // Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent
                // and passed with the download request as its autoplay intent. The PLAY intent
                // also carries a PendingIntent that makes the playlist manager load
                // Audio272740_playlist.json.
                case CONTEXTMENU_PLAY_SONG:
                    if (playlist != null) {
                        trackItem = playlist.getItem(requestType);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {

                            // Each PendingIntent gets a fresh request code from IdGenerator, so it
                            // does not match an earlier one and return that intent's old extras
                            // under flags 0.
                            int requestCode = IdGenerator.nextId();
                            Playlist playlist = this.playlist;
                            String trackTitle = trackItem.title;
                            Intent startIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, Audio272740.this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", requestType);
                            startIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                startIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", playlist.id);
                            }
                            startIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272740_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                startIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", trackTitle);
                            }

                            // Audio272740_playlist.json is the same file savePlaylist,
                            // loadPlaylist and expandPlaylist use.
                            Intent loadIntentService = Audio272740_PlaylistManager.createLoadIntent(Audio272740.this, "Audio272740_playlist.json");
                            startIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio272740.this, IdGenerator.nextId(), loadIntentService, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                            // A null PendingIntent shows error_unable_to_start_audio_service and
                            // sends no download.
                            if (autoPlayIntent != null) {

                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(trackItem.uri, false, true, autoPlayIntent);
                                } else {
                                    startIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", trackItem.uri);
                                    startIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(startIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                String error = getString(R.string.error_unable_to_start_audio_service);


                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();

                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                case CONTEXTMENU_CACHE_DELETE_CACHED_SONG:
                    if (playlist != null) {
                        trackItem = playlist.getItem(requestType);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(trackItem.uri);
                            } else {

                                Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every case that breaks lands here and consumes the event, whether it acted or not;
            // only unknown group ids reach the superclass.
            return true;
        }
        return super.onContextItemSelected(item);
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

    // Hands the given playlist to the audio service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service holding a different playlist is left unchanged. Otherwise the current index is
        // carried over: kept from the service's list when its item matches the service's current
        // item, else found in the new list by item and then by uri. Example: service index 1 but
        // current item "b", new list [a, x, b] gives index 2.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                if (!currentPlaylist.isIdenticalTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newTrackIndex = currentPlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrackIndex = newPlaylist.indexOf(currentItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the old
                // one.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED replace this screen's playlist with the
     * manager's, reapply the stored modes and sync it to the service; only LOADED also saves it
     * and refreshes the controls. NOT_LOADED triggers an expansion, and an expansion error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service is updated only if it has no
                // playlist or holds the one this screen showed, so a different playlist playing
                // elsewhere is left alone.
                final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio272740_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored could be loaded, so the playlist is rebuilt from resources;
                // expandPlaylist also asks for the result to be saved.
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio272740_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner shown by expandPlaylist is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus constant name. Only ERROR_EXPANDING acts,
                // hiding the spinner that expandPlaylist showed.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
     * Applies a shuffle mode to this screen's playlist and to the service's, shuffling each when
     * the mode is SHUFFLE. The service's list is shuffled only when there is no local list or
     * hasSameOrder is false. The mode is stored under PLAYLIST_MODE and the indicator redrawn.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Creates the adapter on the first call and repoints it afterwards, with this activity as
     * click and context-menu listener. It then restores the saved scroll row and starts any
     * pending autoplay if the service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {

            adapter = new PlaylistAdapter(this, Audio272740.this, Audio272740.this, playlist, R.layout.audio_list_row_audio272740);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapt != null) {
                adapt.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaylistState in onPause and before a refresh, so the list
        // returns to the row that was at the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: play only if stopped, or paused on another
            // playlist. Resetting to -1 keeps whichever of the two paths runs second from playing
            // again.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }

    }

    /**
     * A named file, so the modes persist across instances and are kept apart from the per-activity
     * file that holds listIndex.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. The playlist and service fallbacks apply only when
     * preferences are unavailable; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Mirrors getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Broadcast Receiver for AudioService changes
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service is playing another playlist, so someone else's
         * playback never changes these controls. STATE_CHANGED also redraws the list after
         * updating the controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;

            }
            if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateValue);
                switch (newState) {
                    // Preparing shows the new track's text, resets the seek bar and time, and
                    // shows pause while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused keeps the position shown and makes it blink until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    // Stopped resets position and buttons. The title is cleared unless it already
                    // reads no_track, so a stopped player shows either no_track or an empty line.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapt = recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A text arriving while the service is stopped is
                // blanked unless the title already reads no_track, matching what the Stopped case
                // left.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
                // An error message replaces the title line; a missing message leaves it as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Last text put in the title line. It is saved in the bundle and compared with no_track to
     * decide whether updateUi may replace the title.
     */
    private String statusText;

    private void setTrackTitle(String text) {
        // Remember the status text so it can be restored later.

        statusText = text;
        // The view is looked up lazily and cached; onStop and playTrack null it, so the next call
        // finds it again in the current layout.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Final step before setRingtone. With WRITE_EXTERNAL_STORAGE granted it applies the sound at
     * once and clears the pending request. Otherwise it asks, after a rationale if Android says
     * one is due, and onRequestPermissionsResult finishes with pendingRequestType.
     */
    private void requestStoragePermissionFor(int requestCode, int requestType) {
        boolean showRationale = false;

        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Should we show an explanation?
            if (showRationale) {
                // Explain first, then request the permission if the user agrees.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show permission request popup
                                ActivityCompat.requestPermissions(Audio272740.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(Audio272740.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    setRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM_SOUND:
                    setRingtone(requestType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }

    }

    /**
     * The manager's current playlist is set before the SAVE intent for Audio272740_playlist.json
     * is started. The PLAYLIST_SAVED broadcast that follows needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.action.SAVE", null, Audio272740.this, Audio272740_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272740_playlist.json");
        Audio272740_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load Audio272740_playlist.json with the given age limit. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long refreshIfOlderThanMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.action.LOAD", null, Audio272740.this, Audio272740_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272740_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshIfOlderThanMilliSecs);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist carrying name, modes and owner, built without the resource
     * arrays. The arrays go as resource ids in the EXPAND intent, and SAVE_AFTER_EXPANDING asks
     * for the result to be stored. The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272740_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio272740/playlist_748147_341420_272740";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio272740_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272740_track_files);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272740_track_titles);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272740_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272740_track_types);


        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272740_playlist.json");

        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * After confirmation it opens the system MANAGE_WRITE_SETTINGS screen for this package. Its
     * result returns with request code 50, where onActivityResult resumes with the storage step.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {

        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen for the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Checks everything before handing off to SetRingtoneService: mounted external storage, a
     * valid position, a track that is not a live stream, and a phone for the ringtone type. Each
     * failure shows a toast; success sends the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtone(final int requestType, final int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(requestType)) {
                    audioItem = playlist.getItem(requestType);
                }
                if (audioItem != null) {
                    Intent intent;
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio272740.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio272740.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {

                        intent =
                                new Intent(Audio272740.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio272740.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio272740.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio272740.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The single Toast is created lazily with empty text and updated in place, so quick
            // mode toggles show only the latest message.
            if (toast == null) {
                toast = Toast.makeText(Audio272740.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Only ringtone, notification and alarm are
     * valid; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int textResourceId = -1;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textResourceId);
    }

    /**
     * The same listener is attached to OK and Cancel, so every caller branches on the which
     * argument. cancelHandler covers a back press.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveHandler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveHandler)
                .setNegativeButton(android.R.string.cancel, positiveHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Without a menu item it only sets progressActive so onCreateOptionsMenu can show the spinner
     * later. With one, it replaces the item's view with an indeterminate progress layout and
     * leaves progressActive false.
     */
    private void showRefreshProgress() {
        progressActive = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

        }
    }

    /**
     * Restores the refresh icon and forgets any deferred spinner request. onStop also calls it, so
     * no spinner survives into the next start.
     */
    private void hideRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * Needs the time view to exist; it stops the timer and forces the view visible in case a tick
     * left it hidden.
     */
    private void stopBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates UI controls to match playback state.
     */
    private void updateUi() {
        // The seek bar is looked up afresh on every call because onStop nulls the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When this playlist is not the one playing, every control is reset to idle and the
            // title shows no_track.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // We're not playing anything

                // Reset progress bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                // Update time indicator
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // No current track
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapt = recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no text is shown or it still
                    // reads no_track, so an error message or a restored status is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Restarts the once-a-second polling, which stops itself whenever playback is
                    // not playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000); // Restart progress if playing
                    }

                } else {
                    // Reset progress bar
                    seekBar.setProgress(0);
                }
                // Update callback if the user wants to move that slider around
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and only for this playlist; progress set by code is
                    // ignored. The time label follows the drag whenever the service is bound.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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

    /**
     * Play and pause share one place, and exactly one of them is visible. The flag is forced false
     * unless this playlist is playing, so another session shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                // SHUFFLE only retints; the icon set for SEQUENTIAL stays in place.
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to service and playlist, stores it under REPEAT_MODE and redraws the
     * indicator. Unlike shuffle it does not reorder anything.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {

            // OFF and ALL_TRACKS share the repeat icon and differ only in tint; ONE_TRACK has its
            // own icon.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Marks the index as current, takes the item from the adapter and sends a PLAY intent with
     * TRACK_INDEX. startService keeps the service running beyond this screen. When not bound,
     * binding with the same intent lets onServiceConnected update the UI; otherwise updateUi runs
     * now. Nothing is sent without a service or an item.
     */
    private void playTrack(final int index) {
        RecyclerView.Adapter adapt;
        AudioItem track = null;


        if (playlist != null) {
            playlist.setCurrentIndex(index);

        }
        adapt = recyclerView.getAdapter();

        if (adapt != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapt;
            track = playlistAdapter.getItem(index);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio272740.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    /**
     * Play resumes the playlist's current index, or 0 without a playlist. Previous and next go
     * through the service when this playlist is playing; otherwise they only move the local
     * current index and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, Audio272740.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Audio272740.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio272740.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, Audio272740.this, audioService.getClass());
                    startService(intent);
                } else {
                    RecyclerView.Adapter adapt;
                    if (playlist != null) {
                        playlist.previous();
                        adapt = recyclerView.getAdapter();
                        if (adapt != null) {
                            adapt.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio272740.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, Audio272740.this, audioService.getClass());
                    startService(intent);
                } else {
                    RecyclerView.Adapter adapt;
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        adapt = recyclerView.getAdapter();
                        if (adapt != null) {
                            adapt.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio272740.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }
                }
                break;
            // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each step with a toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            case R.id.indicator_repeat:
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
                break;
            default:
                break;
        }
    }

    private int autoPlayTrack = -1;

    /**
     * Assumes a phone when the telephony service is unavailable; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Back from the background, an expandable playlist is refreshed by the manager's last status:
     * EXPANDED re-expands, SAVED reloads with an age limit of 86400000 ms, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272740_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int selectedColor, int textColor) {
        // A swatch colour of -1 keeps the controls background. The text colour still goes through
        // applyToolbarColors, where -1 means use the theme.
        if (selectedColor != -1) {
            toolbarColor = selectedColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Sets colorPrimary from the given colour or, for -1, from the toolbar theme; with -1 and no
     * theme it keeps its old value. colorSecondary starts equal and is derived from the theme when
     * one is set. Primary tints the transport buttons and time and title texts, secondary the
     * indicators.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                colorPrimary = textColor;
            }
        } else {
            colorPrimary = textColor;
        }


        colorSecondary = colorPrimary;
        // Derive the secondary colour from the toolbar theme
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            colorSecondary = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), colorPrimary);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorPrimary);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorPrimary);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(colorPrimary);
        }

    }

    /**
     * Binds AudioService with a START intent unless a bind was already made, registers each of the
     * three local receivers once, and redraws the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, Audio272740.this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Create and set up the audio receiver

            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateUi();
    }

    private AudioServiceReceiver audioReceiver;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved unless the manager is already saving. Unbinding follows
        // any bind request, even one whose connection never arrived, and both flags are reset so
        // the next onStart binds again.
        if (playlistExpandable && !Audio272740_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear view references
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished info loader, stops the blink timer and drops the service reference
        // before the base class tears down.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match those read in onCreate, including LastBad7Html.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written, and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);

        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            MenuItem subItem;

            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                subItem = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            MenuItem subItem;

            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * The refresh item is kept only when needRefresh is set. A spinner requested before the menu
     * existed is shown now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices leave handled false, so after being applied they also go to the base
        // class; repeat choices need a playlist and otherwise go there too.
        boolean handled = true;
        int id = 0;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;

        id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio272740.this, audioService.getClass());
                    startService(intent);

                }
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Prefers the service's now-playing text when it has a track, adding the uri for
                // remote items; otherwise uses this playlist's current item. The app name is the
                // fallback.
                if (audioService != null && audioService.hasTrack()) {

                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, track);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio272740.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            // If we didn't handle it, let other handlers run
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * A grant resumes setRingtone with the stored position; a denial or an empty result array does
     * nothing more. The pending request is cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            case PERMISSIONS_REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50 from requestWriteSettingsPermission is handled. If access was
        // granted on that screen the pending ringtone request continues with the storage step;
        // otherwise it is dropped.
        switch (requestCode) {
            case 50:
                // Write settings
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        requestStoragePermissionFor(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }

                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which must contain the recycler, the control stub and
        // the views looked up by id.
        setContentView(R.layout.audio_main);
    }

    // Brings the cache state of every playlist item in line with the player
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Every step reads the playlist and both services through this reference, so it must be
         * set before execute.
         */
        Audio272740 activity;

        /**
         * Walks every playlist item the cache service knows and checks its record against the
         * files. When the player is bound it also starts queued downloads if retry is enabled,
         * marks stale PLAYING or STREAMING items STOPPED, and sets the now-playing item to
         * STREAMING, PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean hasChanges = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean playbackEnabled = CachePrefs.isOfflineEnabled();
                boolean prebufferEnabled = CachePrefs.isRetryEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingNow = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When another playlist is playing, nowPlaying is AudioItem.empty(), and the
                    // now-playing checks below also require isPlayingNow.
                    AudioItem nowPlaying = isPlayingNow ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsNowPlaying = item.matches(nowPlaying);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A file counts only when offline playback is enabled and the
                                    // recorded name resolves to an existing file; with offline
                                    // playback disabled, every cached flag is cleared.
                                    boolean downloadedByUs = ((playbackEnabled)
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            &&
                                            new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());


                                    if (!downloadedByUs) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        hasChanges = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A DOWNLOADED record gains the cached flag if its file exists
                                    // and drops to NONE if it does not; either way it counts as a
                                    // change.
                                    boolean downloadedByUs = ((playbackEnabled)
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            &&
                                            new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());


                                    if (downloadedByUs) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (prebufferEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingNow || !itemIsNowPlaying)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }

                            }
                            // The now-playing item is updated even without a cache record. A
                            // player that is neither playing nor paused skips it through continue,
                            // leaving hasChanges untouched.
                            if (isPlayingNow && itemIsNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and playback states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean downloadedByUs = ((playbackEnabled)
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            &&
                                            new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());


                                    if (!downloadedByUs) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        hasChanges = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean downloadedByUs = ((playbackEnabled)
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            &&
                                            new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());


                                    if (downloadedByUs) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }

            return new Boolean(hasChanges);
        }

        @Override
        protected void onPostExecute(Boolean hasChanges) {
            // Redraws the list only when a record changed and the task was not cancelled.
            if (!isCancelled()) {
                RecyclerView.Adapter adapt = null;
                if (hasChanges && activity.recyclerView != null) {

                    adapt = activity.recyclerView.getAdapter();

                    if (adapt != null) {
                        adapt.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }


    }
}
