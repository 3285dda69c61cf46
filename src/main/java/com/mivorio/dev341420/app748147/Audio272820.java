/*
 * Shows one audio playlist as a RecyclerView list, with play, pause, previous, next, shuffle,
 * repeat and seek controls, and a per-track context menu for ringtones, sharing, track info and
 * caching. The activity binds to AudioService in onStart and unbinds in onStop. When the service
 * connects, the activity either adopts the service's matching playlist or hands its own playlist
 * over, then runs any pending auto-play. The playlist is built directly from resource arrays, or
 * it arrives asynchronously from Audio272820_PlaylistManager, whose LOADED and EXPANDED broadcasts
 * replace the playlist field and resync the service. Playback changes reach the screen through
 * local broadcasts and a one-second progress runnable. Shuffle and repeat modes are stored in
 * shared preferences, and getShuffleMode and getRepeatMode read them from there first.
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
 * Acts as the click listener for its own control buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls back, so every user action on the list or the controls
 * enters through this one class.
 */
public class Audio272820 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;

  /**
   * The value -1 means not set yet. onCreate fills it from AppInfo.getThemeColor, and the share
   * paths pass it to AppInfo.getAppName to build the fallback text.
   */
  int sourceId = -1;
  /**
   * Replaced in every onStart from PodcastPreferences, so the initial STREAM value only holds
   * until the first start.
   */
  private PlayerType streamType = PlayerType.STREAM;

  /**
   * Shared by all instances, and used only by isParentReachable with the "material" key.
   */
  private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

  /**
   * Created lazily by showToast and then reused, so each new message replaces the text of the same
   * Toast instead of building another one.
   */
  private Toast toast = null;

  /**
   * Starts as a translucent white and is overwritten by applyToolbarTheme. It colours the play,
   * pause, prev and next controls, the texts, and the active state of the shuffle and repeat
   * icons.
   */
  private int primaryIconColor = 0xDFFFFFFF;
  /**
   * Used for the inactive state of the shuffle and repeat icons. applyToolbarTheme derives it from
   * the toolbar theme whenever that theme attribute is set.
   */
  private int secondaryIconColor = 0xDFFFFFFF;

  /**
   * True only between onServiceConnected and either onServiceDisconnected or onStop. playTrackAt
   * checks it to decide whether to bind again or just refresh the UI.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called. This stops onStart from binding a second time before the
   * connection arrives, and it lets onStop unbind a request that has not connected yet.
   */
  private boolean serviceBindRequested = false;
  /**
   * Filled in onServiceConnected and cleared in onDestroy. Almost every caller null-checks it,
   * because the binding completes asynchronously after onStart.
   */
  private AudioService audioService;

  private boolean cacheServiceBound;
  /**
   * When this is null, the cache menu actions fall back to starting AudioCacheService with
   * DOWNLOAD or DELETE intents instead of calling it directly.
   */
  private AudioCacheService audioCacheService;

  private int toolbarColor;
  /**
   * The ringtone, notification, alarm and share flags gate both building the context menu and
   * handling its selections.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * When true, the share action is pinned to the action bar with its icon. When false,
   * onCreateOptionsMenu removes the item.
   */
  private boolean shareInActionBar = true;
  /**
   * Flipped on each blink tick, so the current-time view alternates between visible and invisible
   * while playback is paused.
   */
  private boolean blinkVisible = false;

  /**
   * The last text passed to setTrackTitle. It is saved across recreation and compared with the
   * no_track string to decide whether a title is currently on screen.
   */
  private String statusText;

  /**
   * Created when the activity is constructed, so it posts to the main thread. It is used to show
   * and remove the dialogs from the track-info callbacks.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;

  /**
   * Cancelled and cleared in onStop, so a background sync cannot outlive the visible activity.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Inflated once in onCreateDialog. onPrepareDialog fills it with the trackInfo* strings, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Reset to 0 for each new track info. It is captured from the dialog's ScrollView in
   * onSaveInstanceState and reapplied after the description text is set.
   */
  int trackInfoScrollY;
  /**
   * These strings feed the track info dialog. Each of the artist, album, year, shoutcast and
   * description sections appears only when its string is non-empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The item whose info is being fetched. It is saved as a parcelable, so after recreation
   * onPrepareDialog of the progress dialog starts the fetch again.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info fetch. The progress dialog's cancel listener cancels it, onDestroy cancels
   * it, and showTrackInfoDialog clears it once results arrive.
   */
  InfoTask trackInfoTask;
  /**
   * Volatile so that a write from another thread is seen by isNewHtml. It is saved and restored
   * under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * True while the track info dialog is up. It is cleared by the dialog's OK button or by
   * cancelling it, and it selects the zero max age when the playlist is reloaded in onCreate.
   */
  boolean showingTrackInfo;

  /**
   * The track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used at most
   * once, either on service connection or in refreshPlaylistView, and then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Requests playback of track 0 once the playlist and the service are both available. onCreate
   * sets it to false.
   */
  private boolean autoPlayPending;

  private boolean retainedForConfigChange;
  /**
   * True when the track list must be loaded or expanded through Audio272820_PlaylistManager
   * instead of being built directly from resources. It is saved across recreation.
   */
  private boolean playlistExpandable;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until the options menu is built, and null when the refresh item was removed.
   * showRefreshProgress falls back to a deferred flag in that case.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
   * applies it once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
   * playlists.
   */
  private boolean needRefreshAction;

  /**
   * The list the screen shows. It can be replaced by the service's matching instance on connect,
   * or by the playlist manager's loaded or expanded result.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private PlaylistLoader pendingCacheTask;

  /**
   * All three receivers are registered through this local manager in onStart and unregistered in
   * onStop. A null receiver field means it is not registered.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission dialog or the settings
   * screen is open, and -1 otherwise. It doubles as the permission request code.
   */
  private int pendingRequestCode = -1;
  /**
   * Despite its name, this holds the playlist position taken from the context menu's item id. It
   * is passed back as the position argument of setAsRingtone.
   */
  private int pendingRingtoneType = -1;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Runs on every (re)bind. It refreshes the controls, starts blinking if this playlist is paused,
   * and reconciles which Playlist instance both sides use. Then it runs at most one pending
   * auto-play and restores the mode icons.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder. serviceRef.get() may yield null, which the checks
      // below allow for.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Runs before the playlist reconciliation, so the controls reflect the service even when no
      // playlist is loaded yet.
      updatePlaybackUi();
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkController != null) {
            blinkController.start();
          }
        }
      }
      // If the service already holds a non-empty list that isSameAs this one, the activity adopts
      // the service's instance, so the current index and state stay shared. Otherwise it gives its
      // own list to the service.
      if (playlist != null && audioService != null) {
        Playlist p = audioService.getPlaylist();
        if (p != null && p.size() != 0) {
          if (playlist.isSameAs(p)) {
            playlist = p;
            // Resets the start offset and turns off auto-resume, so the service does not jump back
            // into an earlier position on its own.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
                    .getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(p);
            }
          }
        } else {
          // The service had no playlist, or an empty one, so this screen's list becomes the
          // service's list.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        if (autoPlayTrack >= 0) {
          // Plays the requested track only if the service is stopped, or paused on a different
          // playlist. For example, a service paused on another list with autoPlayTrack 2 starts
          // track 2 here, while one already playing keeps playing.
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
            playTrackAt(autoPlayTrack);
          }
          // Both flags are cleared whether or not playback started, so a later reconnect does not
          // replay the request.
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // The icons come from the preferences-backed modes, not from either playlist, so they match
      // what onPrepareOptionsMenu shows.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. audioService keeps its old reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * On connect it calls switchFile and then preload with fixed cache file names. On disconnect it
   * drops the pending cache task along with the bound flag.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.preload("Audio272820_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      pendingCacheTask = null;
    }
  };

  /**
   * Each tick inverts the current-time visibility. It is started when playback on this playlist is
   * paused, and stopped through stopBlinking or in onDestroy.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // If the time view has not been looked up yet, ticks do nothing and blinkVisible is not
      // flipped.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service once per second. It reschedules itself only while isPlaying is true, so the
   * chain ends by itself after a pause or stop.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        SeekBar seekbar = seekBar;
        if (seekbar != null) {
          int pos = audioService.getPosition();
          // A position of -1 means the service has no position, and the time text then shows
          // "0:00".
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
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
   * Builds the text for sharing a track. Title "Song", album "Live" and year "1999" give "Song
   * (Live, 1999)", and a remote item then appends " " plus its uri. Without a title the uri alone
   * is used and nothing is appended. A non-empty result is wrapped in the listening_to string.
   */
  private String getNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      // With no title, the uri is used instead, and if that is empty as well the method returns
      // "". The share callers then substitute the app name.
      if (title == null || title.length() <= 0) {
        title = item.uri;
        if (title != null && title.length() > 0) {
          nowPlaying = item.uri;
        }
      } else {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        // Only the fields present are joined with ", ". For example, title "Song" with artist
        // "Band" and year "2001" but no album gives "Song (Band, 2001)", and year alone gives
        // "Song (2001)".
        if (haveAlbum || haveArtist || haveYear) {
          title += " (";
          if (haveAlbum) {
            title += album;
            if (haveArtist) {
              title += ", " + artist;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveArtist) {
            title += artist;
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveYear) {
            title += year;
          }
          title += ")";
        }
        nowPlaying = title;

        if (item.isRemote()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      }
    }
    // Formats the built text into the listening_to string, so an empty result stays empty and is
    // not turned into a bare prefix.
    return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
  }

  /**
   * Step two of the ringtone flow, after write-settings access. It needs WRITE_EXTERNAL_STORAGE
   * and stores the request first, so the permission result or a later retry can finish the job.
   */
  private void setRingtoneWithPermission(int requestId, int ringtoneType) {
    pendingRequestCode = requestId;
    pendingRingtoneType = ringtoneType;
    int permissionCheck = ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Without the permission, and when the platform asks for a rationale, a confirm dialog
    // explains the request. OK requests the permission using pendingRequestCode as the request
    // code, so the answer lands in onRequestPermissionsResult under 1, 2 or 3.
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Every path out of the dialog except OK clears both pending values, so a declined
              // request cannot fire later.
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio272820.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  break;
                default:
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
            }
          });
      } else {
        // Requests the permission directly. The pending values stay set until
        // onRequestPermissionsResult consumes and clears them.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestId);
        return;
      }
    } else {
      // With the permission granted, request id 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION
      // and 3 to TYPE_ALARM. Any other id does nothing, but the pending values are still cleared.
      switch (requestId) {
        case 1:
          setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid position, not a live
   * stream, and a phone radio when setting a ringtone. Each failure shows its own toast and stops.
   */
  private void setAsRingtone(int position, int ringtoneType) {
    // getRingtoneTypeName throws for any type outside the three RingtoneManager constants. All
    // shown callers pass one of those.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // A device whose phone type is NONE cannot take a ringtone, but notification and alarm
          // sounds are still allowed.
          if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The service receives the item, the playlist's folder and the type. Its RINGTONE_SET or
          // ERROR broadcast comes back to SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
      getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Asks the playlist manager service to read the saved JSON playlist, passing maxAge in
   * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * the latter falls back to expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    String filename = "Audio272820_playlist.json";
    Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272820.PlaylistManager.action.LOAD",
      null, this, Audio272820_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * A null html counts as not new, so a live stream with a null uri skips the fetch and shows the
   * dialog with empty metadata.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Completion path for a track info fetch. It clears the task and the pending item at once, so
   * cancelling the progress dialog or saving state no longer treats the fetch as running.
   */
  void showTrackInfoDialog(final AudioItem track, final StreamMetadata metadata) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      // The work is posted to the main-thread handler, so the dialog and field updates happen on
      // the UI thread whichever thread calls this method.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
          String shoutcast = "";
          // The comparison with StreamMetadata.empty() is by reference. Any other non-null
          // metadata adds the song title and the listener block.
          if (metadata != null && metadata != StreamMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the track title, two line separators,
            // and then the song title, so the station name and the current song sit on separate
            // lines.
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = track.title + sep + sep + metadata.getSongTitle();
            } else {
              trackInfoTitle = track.title;
            }
            String status = "";
            // A non-zero status reads as online and zero reads as offline. The four lines after it
            // list the listener counts and the bitrate, each followed by a line separator except
            // the last.
            status = getString(metadata.status != 0 ?
              R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = status + sep;
            shoutcast += getString(R.string.metadata_current_listeners,
              metadata.currentListeners, metadata.uniqueListeners) + sep;
            shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep;
            shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep;
            shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackInfoTitle = track.title;
          }
          trackInfoShoutcast = shoutcast;
          // Artist, album and year are blanked, so this dialog shows only the title, the shoutcast
          // block and the description.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(Dialogs.DIALOG_TRACK_INFO);
        }
      });
    }
  }

  /**
   * Repaints the shuffle indicator. SEQUENTIAL resets the drawable and uses the secondary colour,
   * SHUFFLE keeps the current drawable in the primary colour, and any other value falls back to
   * the secondary colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      int filterColor = 0;
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
          filterColor = secondaryIconColor;
          break;
        case SHUFFLE:
          filterColor = primaryIconColor;
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffle.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this screen's playlist and to the service's playlist separately, updates
   * the icon, persists the mode, and shows the toast when one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // The service may hold a different Playlist instance. A service list that hasSameOrder with
    // the one just shuffled is left alone instead of being shuffled a second time.
    Playlist p = null;
    if (audioService != null) {
      p = audioService.getPlaylist();
    }
    if (p != null) {
      p.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !p.hasSameOrder(playlist)) {
          p.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(Prefs.PREF_PLAYLIST_MODE, shuffleMode.name());
        // commit writes synchronously. getShuffleMode reads this key first, so the preference wins
        // over both playlists' fields from now on.
        editor.commit();
      }
    }
    // The options-menu paths pass null, so those mode changes happen without a toast.
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK switches to the repeat-one
   * drawable and ALL_TRACKS uses the plain icon, both in the primary colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      int filterColor = 0;
      switch (repeatMode) {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          filterColor = secondaryIconColor;
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_one_black_24dp));
          filterColor = primaryIconColor;
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          filterColor = primaryIconColor;
          break;
        default:
          repeat.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeat.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service is updated through setRepeatMode, while the local playlist field is set directly.
   * The mode is then persisted under PREF_REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(Prefs.PREF_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * One click listener serves both buttons and tells them apart by the which argument. Back or an
   * outside tap goes to the cancel listener instead.
   */
  private void showConfirmDialog(String question,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(question)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create().show();
  }


  /**
   * The argument means "playing". The pause button shows only when it is true and the service
   * holds this playlist, otherwise the play button shows, so exactly one of the two is visible
   * when both exist.
   */
  private void updatePlayPauseButtons(boolean updateUi) {
    boolean playButtonVisibile = false;
    if (updateUi && isPlayingThisPlaylist()) {
      playButtonVisibile = true;
    }

    // The buttons are looked up lazily, because the music controls come from a ViewStub and may
    // not exist.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playButtonVisibile) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playButtonVisibile) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The intent carries only the file name. The list itself goes through the manager's static
   * current-playlist slot, so setCurrentPlaylist must run before startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272820.PlaylistManager.action.SAVE",
      null, this, Audio272820_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272820_playlist.json");
    Audio272820_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Step one of the ringtone flow on platforms that gate system settings. OK opens the system
   * write-settings screen with request code 50, and onActivityResult resumes from there.
   */
  private void requestWriteSettingsPermission(final int requestId, final int ringtoneType) {
    pendingRequestCode = requestId;
    pendingRingtoneType = ringtoneType;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
              // On return, onActivityResult re-checks canWriteSettings and, if allowed, continues
              // with the storage permission through setRingtoneWithPermission.
              startActivityForResult(intent, 50);
              break;
            default:
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
      });
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  // ----- ContextMenuListener Methods ----- //

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry uses the row position as its item id and the action as its group id, and
    // onContextItemSelected reads both back.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(Menus.CONTEXT_MENU_TRACK_INFO, position, 0,
          R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires a phone radio. Notification, alarm and share depend only
      // on their flags.
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(Menus.CONTEXT_MENU_RINGTONE, position, 0,
          R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(Menus.CONTEXT_MENU_NOTIFICATION, position, 0,
          R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(Menus.CONTEXT_MENU_ALARM, position, 0,
          R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(Menus.CONTEXT_MENU_SHARE, position, 0,
          R.string.audio_context_menu_share);
      }
    }
  }

  // ----- PlaylistAdapter.ItemClickListener Methods ----- //

  @Override
  public void onItemClick(int position) {
    // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
    if (position < 0) {
      return;
    }

    playTrackAt(position);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  // ----- MivorioActivity Override Methods ----- //

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio272820_activity_title);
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
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared helper with the "material" key.
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // ----- Activity Lifecycle Methods ----- //

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request 50, the write-settings screen, is handled here. The pending ringtone request
    // resumes only if access was granted and both pending values are still set.
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
            setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
          }
        } else {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches on the clicked view's id. Play and pause need a bound service. Prev and next
   * forward to the service when it holds this playlist, and otherwise only move the local
   * selection.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // The service is given this playlist and told to play its current index, or 0 without a
        // playlist, with player type 0.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
        intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
        startService(intent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null,
          this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
          this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When another playlist is playing, previous and next only move this list's current index
      // and redraw the rows. They do not start playback.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null,
          this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null,
          this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // A tap toggles between SEQUENTIAL and SHUFFLE.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
      // toast.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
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

  /**
   * The item id is the row position. An id of -1 goes straight to super. Any known group that
   * breaks out of the switch still returns true at the end, and only unknown groups are passed on.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    Intent intent;

    if (itemId != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        case Menus.CONTEXT_MENU_RINGTONE:
          if (ringtoneMenuEnabled) {
            // Settings-write access is checked first, then storage permission inside
            // setRingtoneWithPermission. The request id (1, 2 or 3) carries which sound slot to
            // set.
            if (canWriteSettings()) {
              setRingtoneWithPermission(1, itemId);
            } else {
              requestWriteSettingsPermission(1, itemId);
            }
            return true;
          }
          break;
        case Menus.CONTEXT_MENU_NOTIFICATION:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(2, itemId);
            } else {
              requestWriteSettingsPermission(2, itemId);
            }
            return true;
          }
          break;
        case Menus.CONTEXT_MENU_ALARM:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(3, itemId);
            } else {
              requestWriteSettingsPermission(3, itemId);
            }
            return true;
          }
          break;
        case Menus.CONTEXT_MENU_SHARE:
          if (shareMenuEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(itemId);
              if (selectedItem != null) {
                String nowPlayingText = getNowPlayingText(selectedItem);
                // An empty share text, for example from an item with no title and no uri, is
                // replaced by the listening_to string with the app name.
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(Audio272820.this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Audio272820.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
              return true;
            }
          }
          break;
        // Only records the item and shows the progress dialog. The fetch itself starts in
        // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
        case Menus.CONTEXT_MENU_TRACK_INFO:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null) {
              pendingTrackItem = selectedItem;
              showDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        // Queues a download with a PendingIntent that makes AudioService play this track once the
        // download finishes. Live streams and non-cacheable items fall through without action.
        case Menus.CONTEXT_MENU_CACHE_AND_PLAY:
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(itemId);
            if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
              // Each PendingIntent gets a fresh request code from IdGenerator. Otherwise an equal
              // intent with the same code would match an existing PendingIntent and reuse its
              // extras.
              int requestCode = IdGenerator.nextId();
              Playlist p = playlist;
              String title = item2.title;
              Intent playIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY",
                null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
              if (p != null) {
                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", p.id);
              }
              playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX",
                Audio272820_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);
              }
              // Nested PendingIntent that lets the receiver reload this playlist from its saved
              // JSON file.
              Intent loadIntent = Audio272820_PlaylistManager.createLoadIntent(this, "Audio272820_playlist.json");
              playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
              PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (playPendingIntent != null) {
                // A bound cache service takes the request directly. Otherwise a DOWNLOAD intent
                // with AUTOPLAY true and the play PendingIntent starts the service.
                if (audioCacheService != null) {
                  audioCacheService.enqueueDownload(item2.uri, false, true, playPendingIntent);
                } else {
                  intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item2.uri);
                  intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(intent);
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
        // Same as above, but without autoplay, so the file is only downloaded.
        case Menus.CONTEXT_MENU_CACHE:
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(itemId);
            if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadFile(item2.uri);
              } else {
                intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item2.uri);
                intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                startService(intent);
              }
              return true;
            }
          }
          break;
        // Needs the bound cache service. There is no intent fallback for unqueueing.
        case Menus.CONTEXT_MENU_CACHE_UNQUEUE:
          if (playlist != null && audioCacheService != null) {
            AudioItem item2 = playlist.getItem(itemId);
            if (item2 != null) {
              audioCacheService.cancelDownload(item2.uri);
              return true;
            }
          }
          break;
        // Both entries simply play the row. Whether the track is streamed or played from the
        // download is left to the service.
        case Menus.CONTEXT_MENU_CACHE_PLAY_DOWNLOAD:
        case Menus.CONTEXT_MENU_CACHE_PLAY_STREAM:
          playTrackAt(itemId);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return true;
        // Pause and stop act only when the row is the current index of the playlist the service
        // holds. For any other row the menu is consumed without effect.
        case Menus.CONTEXT_MENU_PAUSE:
          if (audioService != null && playlist != null) {
            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemId);
            if (isCurrent) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              intent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
              startService(intent);
              return true;
            }
          }
          break;
        case Menus.CONTEXT_MENU_STOP:
          if (audioService != null && playlist != null) {
            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemId);
            if (isCurrent) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              intent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
              startService(intent);
              return true;
            }
          }
          break;
        // For the playing row, this seeks to 0 and also resets its cached progress. For other rows
        // it only resets cached progress, and only with a bound cache service. The list is redrawn
        // after either reset.
        case Menus.CONTEXT_MENU_RESTART:
          if (audioService != null && playlist != null) {
            boolean reset = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
              }
              reset = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(itemId), 0);
              reset = true;
            }
            if (reset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        // Deletes the cached file directly or through a DELETE intent, depending on whether the
        // cache service is bound.
        case Menus.CONTEXT_MENU_CACHE_REMOVE:
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(itemId);
            if (item2 != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCache(item2.uri);
              } else {
                intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item2.uri);
                startService(intent);
              }
              return true;
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Builds the controls, restores the dialog and refresh state, reads the auto-play extra, then
   * either starts an async load or builds the playlist immediately from resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio272820_activity_title);

    // The music controls come from a ViewStub. With an inflated id of -1 (View.NO_ID), the
    // inflated root keeps the id from its own layout.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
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

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The recycler is assumed to exist. Later code calls getAdapter on it without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The field starts at -1, so this always runs on a fresh instance.
    if (sourceId == -1) {
      sourceId = AppInfo.getThemeColor(this);
    }

    boolean savePendingTrack = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A non-null pending item means a fetch was interrupted by recreation. It forces a zero max
      // age below, and the progress dialog restarts the fetch.
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        savePendingTrack = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the last title shown, because the service may not report it again until its next
      // broadcast.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }

    autoPlayPending = false;

    // When the manager is already loading or expanding, no new request is sent. Its broadcast will
    // deliver the playlist.
    if (!Audio272820_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio272820_track_types,
        R.array.Audio272820_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A max age of 0 when restoring a dialog or a pending fetch, otherwise 24 × 60 × 60 × 1000
        // = 86,400,000 ms.
        loadPlaylist(showingTrackInfo || savePendingTrack ? 0 : 24L * 60L * 60L * 1000L);
      } else {
        // Non-expandable playlists are built synchronously from the file, title, description and
        // type arrays, and shown right away.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio272820/playlist_748147_341420_272820";

        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
          R.array.Audio272820_track_files,
          R.array.Audio272820_track_titles,
          R.array.Audio272820_track_descriptions,
          R.array.Audio272820_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    } else {
      // A fresh start while the manager is busy still needs playlistExpandable and
      // needRefreshAction. After recreation both come from the saved state instead.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio272820_track_types,
          R.array.Audio272820_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Shows the spinner, or defers it until the menu exists, while an expansion is running.
      if (Audio272820_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Records the display rotation at creation.
    Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (d != null) {
      displayRotation = d.getRotation();
    }

    // An argument of -1 means "use the toolbar theme's colours", since no palette swatch has
    // arrived yet.
    applyToolbarTheme(-1);
  }

  /**
   * The managed dialogs are created here once and then refreshed on every show by onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case Dialogs.DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Closing through OK or cancel clears showingTrackInfo, so a later recreation does
              // not reopen the dialog.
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
      case Dialogs.DIALOG_GETTING_TRACK_INFO:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the running fetch and removes the dialog, so
            // the next request builds a fresh one. Nothing happens if no task is recorded.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Adjusts the inflated menu: the share item is pinned or removed, and the refresh item is kept
   * only when needed, with a spinner deferred from before the menu existed applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareInActionBar) {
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

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // showRefreshProgress may have run before the menu existed, for example from onCreate during
      // an expansion. Here the deferred request is applied.
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Passes the inflater and false to the base class's three-argument variant.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running info fetch and stops blinking before the activity goes away. The service
   * reference is dropped here, after onStop has already unbound.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;

    if (blinkController != null) {
      blinkController.stop();
    }

    super.onDestroy();
  }

  /**
   * Items that set handled to false still go on to super. The shuffle items always do, and the
   * repeat items do so only when there is no playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    Intent intent = null;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      // Saves the list scroll position and state, then asks the manager to expand again. The
      // spinner runs until EXPANDED or an expansion ERROR arrives.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.share:
        String nowPlayingText = "";
        // Prefers the service's now-playing text, unless it is empty or equals the no_track
        // string, and appends the uri for remote items. Without a track in the service, the
        // playlist's current item is used.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
            !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += item2.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
        }
        // Falls back to the app name when nothing is playing and nothing is selected.
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
        }

        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);

        startActivity(intent);
        break;
      // The shuffle and repeat submenu entries carry no toast. onPrepareOptionsMenu later checks
      // the entry that matches the stored mode.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      default:
        handled = false;
        break;
    }
    if (handled) {
      return true;
    }

    if (super.onOptionsItemSelected(item)) {
      return true;
    }

    return false;
  }

  /**
   * Persists the list scroll position, the playback state and the current track to the activity's
   * own preferences each time the screen loses focus.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainedForConfigChange = false;
  }

  /**
   * Fills the track info dialog from the trackInfo* fields. For the progress dialog, it starts the
   * fetch that fits the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case Dialogs.DIALOG_TRACK_INFO:
        // The views are filled only while showingTrackInfo is set. A dialog reshown after being
        // closed keeps its old contents.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
              trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          // Each section's heading, divider line and text share one visibility. An empty artist
          // hides all three instead of leaving an empty heading.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the new description text has been laid out.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      case Dialogs.DIALOG_GETTING_TRACK_INFO:
        if (pendingTrackItem != null) {
          final AudioItem item = pendingTrackItem;
          // Live streams use StreamInfoTask2 with a download listener, but only when isNewHtml
          // accepts the uri. Otherwise the dialog shows at once with empty metadata.
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              pendingTrackItem = item;
              TrackInfoDownloadListener listener = new TrackInfoDownloadListener(this, item);
              StreamInfoTask2 task = new StreamInfoTask2(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            } else {
              showTrackInfoDialog(item, StreamMetadata.empty());
            }
          } else {
            pendingTrackItem = item;
            ShowTrackInfoListener listener = new ShowTrackInfoListener(this, item);
            // For asset items the file is opened from the APK assets. A playlist folder is
            // prefixed, so folder "audio" and uri "a.mp3" give "audio/a.mp3".
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              trackInfoTask = task;
              try {
                String fileName = item.uri;
                String audioFolder = playlist != null ? playlist.folder : null;
                if (audioFolder != null && !"".equals(audioFolder)) {
                  fileName = audioFolder + "/" + fileName;
                }
                AssetFileDescriptor metadata = getAssets().openFd(fileName);
                task.execute(new AssetFileDescriptor[]{metadata});
              } catch (IOException ex) {
                ex.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
                    }
                  });
                }
              }
            } else {
              // Non-asset, non-live items are fetched by StreamInfoTask from their uri.
              StreamInfoTask task = new StreamInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // No pending item is left, for example after a fetch finished before recreation, so the
          // progress dialog is dismissed through a post.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is about to show.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null) {
        MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // OFF is the default, so any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off
        // entry.
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatItem = subMenu.findItem(id);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 come from setRingtoneWithPermission. A denial, or an empty grantResults array
   * from an interrupted request, does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Cleared for every result, including codes passed on to super.
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Only expandable playlists are refreshed. EXPANDED triggers a new expansion, SAVED reloads with
   * a 24-hour max age, and any other status leaves the list as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio272820_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24L * 60L * 60L * 1000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the instance is being kept across a configuration change. onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the pending fetch, the dialog texts and the refresh flags. The scroll offset is read
   * live from the dialog, and only while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    if (pendingTrackItem != null) {
      state.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    state.putString("LastBad7Html", lastBadHtml);

    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);

    state.putString("StatusText", statusText);
  }

  /**
   * Refreshes the player type, binds the audio service once, and registers the three local
   * receivers if they are not registered yet, then redraws the controls.
   */
  @Override
  protected void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    // Both flags are checked, so a bind that is still in flight is not repeated. The START action
    // and player type 0 go with the bind intent.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.START",
        null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null. onStop unregisters it
    // and nulls the field again, so the pairs stay balanced.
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
      IntentFilter intentFilter = new IntentFilter(
        "com.mivorio.dev341420.app748147.Audio272820.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272820.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272820.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Redraws the controls right away from whatever service state exists, before the bind
    // completes.
    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds, and unregisters the receivers.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio272820_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Also unbinds a bind that was requested but not yet connected, so the connection is not
    // leaked.
    if (serviceBound || serviceBindRequested) {
      unbindService(audioServiceConnection);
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

    // Dropping these references makes the next updatePlaybackUi look the views up again and
    // refresh the title.
    trackTitleView = null;
    seekBar = null;

    // The spinner is removed on stop. A running expansion shows it again only through a later
    // showRefreshProgress call.
    hideRefreshProgress();
  }

  /**
   * A main swatch of -1 means there is none, and the controls keep their background. The body
   * swatch, or -1, goes on to applyToolbarTheme.
   */
  @Override
  protected void onToolbarSwatchReady(int mainSwatchColor, int bodySwatchColor) {
    if (mainSwatchColor != -1) {
      toolbarColor = mainSwatchColor;
      LinearLayout controlsFrame = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsFrame != null) {
        controlsFrame.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(bodySwatchColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  // ----- Helper Methods ----- //

  private void applyToolbarTheme(int toolbarTextColor) {
    // -1 takes the primary colour from the toolbar theme attribute. If that attribute is 0, the
    // previous primary colour is kept.
    if (toolbarTextColor == -1) {
      int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        primaryIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
      }
    } else {
      primaryIconColor = toolbarTextColor;
    }
    // The secondary colour defaults to the primary colour and is then derived from the toolbar
    // theme, if one is set.
    secondaryIconColor = primaryIconColor;

    int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      secondaryIconColor = ThemeUtils.getSecondaryColor(
        ThemeUtils.getThemedContext(this, toolbarThemeId), primaryIconColor);
    }

    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryIconColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryIconColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat start in the secondary colour. updateShuffleIcon and updateRepeatIcon
    // later repaint them for the active modes.
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryIconColor);
    }
  }

  /**
   * Before Android M there is no write-settings check, so access is reported as granted.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(Audio272820.this);
    }
    return true;
  }

  /**
   * Maps the three RingtoneManager types to their labels for toasts. Any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int labelResId = 0;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        labelResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelResId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(labelResId);
  }

  /**
   * Evaluates to "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns false.
   */
  private boolean hasPhoneService() {
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (manager != null) {
      int phoneType = manager.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        return false;
      }
    }
    return true;
  }

  /**
   * Uses isSameAs, not identity, so a reloaded copy of the same playlist still counts as this one.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Syncs the seek bar, the times, the title and the play/pause buttons with the service. When the
   * service holds another playlist or none, everything is reset to "0:00" and no_track.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          // The title is refreshed only if the title view was released, no title is stored, or the
          // no_track text is showing. This lets playTrackAt force a refresh by nulling
          // trackTitleView.
          if (trackTitleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
            String trackTitle = audioService.getNowPlayingText();
            setTrackTitle(trackTitle);
          }

          String currentText;
          int position = audioService.getPosition();
          // Position and duration of -1 both display as "0:00", and the position then sets the bar
          // to 0.
          if (position != -1) {
            seekBar.setProgress(position);
            currentText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            currentText = "0:00";
          }
          setCurrentTimeText(currentText);

          String totalText;
          duration = audioService.getDuration();
          if (duration != -1) {
            totalText = TimeFormatter.format(duration);
          } else {
            totalText = "0:00";
          }
          setTotalTimeText(totalText);

          // Starts the one-second progress polling. progressRunnable stops rescheduling itself
          // once playback ends.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A drag seeks only while the service still holds this playlist, but the time text follows
        // the thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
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
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        // The rows are redrawn so the list reflects that this playlist is no longer the service's.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Stops blinking only once the time view is known, and leaves it visible so a blink stopped
   * mid-cycle cannot leave it hidden.
   */
  private void stopBlinking() {
    if (blinkController != null && currentTimeView != null) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * statusText is stored even when the view is missing, so the title can be saved and restored
   * later.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Sets the playlist's current index first, then plays through the service. Nothing is started
   * when the adapter has no item at that index or the service is not bound yet.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this,
        audioService.getClass());
      intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Releases the title view so the following updatePlaybackUi replaces the old title with the
      // new track's text.
      trackTitleView = null;
      // If the connection dropped, the same play intent is used to bind again. onServiceConnected
      // then refreshes the UI.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * The stored preference decides, and a missing key gives SEQUENTIAL. The playlist and service
   * fallbacks apply only when no preferences object is returned. A stored name that matches no
   * constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffle = prefs != null ?
      Playlist.ShuffleMode.valueOf(prefs.getString(Prefs.PREF_PLAYLIST_MODE,
        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    if (shuffle == null) {
      if (playlist != null) {
        shuffle = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffle = audioService.getShuffleMode();
      } else {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffle;
  }

  /**
   * Same lookup as getShuffleMode, with OFF as the default for a missing key.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeat = prefs != null ?
      Playlist.RepeatMode.valueOf(prefs.getString(Prefs.PREF_REPEAT_MODE,
        Playlist.RepeatMode.OFF.name())) : null;
    if (repeat == null) {
      if (playlist != null) {
        repeat = playlist.repeatMode;
      } else if (audioService != null) {
        repeat = audioService.getRepeatMode();
      } else {
        repeat = Playlist.RepeatMode.OFF;
      }
    }
    return repeat;
  }

  /**
   * This file, named by Prefs.NAME, holds the modes. savePlaylistState and refreshPlaylistView use
   * the activity's own getPreferences file instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(Prefs.NAME, 0);
  }

  private void savePlaylistState() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, for example in an empty list, and it is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(Prefs.PREF_LIST_INDEX, index);
          if (playlist != null) {
            editor.putString(Prefs.PREF_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(Prefs.PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist. It then restores the saved
   * scroll position and runs any pending auto-play against the service.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
        playlist, R.layout.audio_list_row_audio272820));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt(Prefs.PREF_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && audioService != null) {
      // Same rule as on connect: play only if the service is stopped or paused on another
      // playlist. The request is consumed either way.
      if (autoPlayTrack >= 0) {
        Playlist p = audioService.getPlaylist();
        boolean isThisPlaylist = playlist.isSameAs(p);
        if (audioService.isStopped() ||
          (audioService.isPaused() && !isThisPlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        Playlist p = audioService.getPlaylist();
        boolean isThisPlaylist = playlist.isSameAs(p);
        if (audioService.isStopped() ||
                (audioService.isPaused() && !isThisPlaylist)) {
          playTrackAt(0);
        }
      }
      // Cleared whenever a playlist and a service are both present, even if nothing started.
      autoPlayPending = false;
    }
  }

  // Hands a freshly loaded or expanded playlist to the audio service, keeping the playing track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // A service without a playlist just receives the new one. Otherwise the service's current
    // track is located in the new list before the handover.
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.checkState();
        // Both callers assign the field before calling, so playlist already equals newPlaylist
        // here. A service list identical to it needs no index fix.
        if (!current.isIdenticalTo(playlist)) {
          // The service is busy with a different playlist, so it is left alone and not given this
          // one.
          if (!current.isSameAs(newPlaylist)) {
            return;
          }
          int index = current.getCurrentIndex();
          // The old index is kept while it still points at the item the service plays. Otherwise
          // the item is searched in the new list, first as an item and then by uri. For example,
          // "b" playing at old index 3 that moved to index 5 makes index 5 current.
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              index = newPlaylist.indexOf(playingItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(playingItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that was not found (-1) leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state onto the new list, so rows can show whether it is
        // playing or paused.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Sends the manager an empty named playlist plus the four resource-array ids to fill it from,
   * and asks it to save the result to the same JSON file afterwards.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272820.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio272820_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    String p = "Audio272820/playlist_748147_341420_272820";
    expander.name = p;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Playlist playlistToExpand = expander.build();
    // As in savePlaylist, the list goes through the static slot, which must be set before
    // startService.
    Audio272820_PlaylistManager.setCurrentPlaylist(playlistToExpand);
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio272820_track_files);
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio272820_track_titles);
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio272820_track_descriptions);
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio272820_track_types);
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272820_playlist.json");
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // The spinner stays until the EXPANDED broadcast or an ERROR with ERROR_EXPANDING status.
    showRefreshProgress();
  }

  /**
   * Without the menu item, the request is remembered in startProgressWhenReady, and
   * onCreateOptionsMenu shows the spinner later.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }


  // ----- Broadcast Receivers ----- //

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the playlist manager's results. LOADED and EXPANDED replace the playlist, apply the
   * stored modes and resync the service, NOT_LOADED falls back to expanding, and expansion errors
   * stop the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean setPlaylist = false;
      if ("com.mivorio.dev341420.app748147.Audio272820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist field is replaced: the service gets the new list only if it
        // has none or holds the old one.
        setPlaylist = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The loaded list comes from the manager's static slot, not from the intent.
        Playlist loadedList = Audio272820_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          // The stored modes override whatever modes were saved with the loaded list.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Saves the list again, which writes the modes just applied.
          savePlaylist();

          if (setPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          // After a load, the controls are refreshed and blinking restarts if this playlist is
          // paused.
          updatePlaybackUi();
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkController != null) {
                blinkController.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev341420.app748147.Audio272820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        // With no usable saved playlist, the list is rebuilt from resources.
        expandPlaylist();
      } else if ("com.mivorio.dev341420.app748147.Audio272820.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        // The same handover as for LOADED. There is no save, because the expand request asked the
        // manager to save, and the spinner is hidden even when no list came back.
        setPlaylist = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedList = Audio272820_PlaylistManager.getCurrentPlaylist();
        if (expandedList != null) {
          playlist = expandedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (setPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshProgress();
      } else if ("com.mivorio.dev341420.app748147.Audio272820.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {
      } else if ("com.mivorio.dev341420.app748147.Audio272820.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING has an effect. A status string that matches no PlaylistStatus
        // constant makes valueOf throw.
        String status =
                intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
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
   * Applies the audio service's broadcasts to the controls. Broadcasts are ignored while the
   * service holds some other playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
        intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra names no PlaybackState constant.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Playing does a full refresh, which also restarts the progress polling, then shows
          // pause and stops blinking.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused shows the play button and starts the blinking current time.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkController != null) {
              blinkController.start();
            }
            break;
          // While preparing, the new track's title is shown along with the pause button, and the
          // bar resets to 0.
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
          // Stopped resets the bar and times, and blanks the title unless no_track is already
          // shown.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
        }
        // Every state change redraws the rows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION extra reads as 0.
          int position = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While stopped, new text is blanked instead if a real title is
        // still displayed.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() ==
            AudioService.PlaybackState.Stopped) {
          if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
        // Errors are shown in the title line, and a null message leaves the title unchanged.
        String error = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  // ----- AsyncTasks ----- //

  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    /**
     * Must be set before execute. The background work reads the activity's playlist and services
     * through it.
     */
    Audio272820 activity;

    /**
     * Reconciles each playlist item's cache record with the files on disk and, when the service is
     * bound, with its playback state. It returns whether any record changed.
     */
    @Override
    protected Object doInBackground(Object[] params) {
      Playlist currentList = activity.playlist;
      boolean updatePlaylist = false;
      // With no playlist or no cache service there is nothing to reconcile, and the result is
      // false.
      if (currentList == null || activity.audioCacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.audioCacheService;
        }
      } else {
        // autoRemove gates every file-exists check below, so when it is false nothing counts as
        // cached. autoDownload decides whether queued items start downloading.
        boolean autoRemove = CachePrefs.isOfflineEnabled();
        boolean autoDownload = CachePrefs.isOfflineEnabled();
        // Without an audio service, only the cached flags and DOWNLOADED states are corrected. The
        // isCancelled check ends the loop early.
        if (activity.audioService == null) {
          for (int i = 0, n = activity.playlist.size();
               i < n && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.uri;
            if (activity.audioCacheService.hasItem(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              if (cacheItem.cached) {
                // The flag survives only if the cache file still exists. For example, a flagged
                // item whose file was deleted gets its flag cleared.
                boolean cached = autoRemove &&
                  activity.audioCacheService != null && cacheItem.fileName != null &&
                  cacheItem.fileName.length() > 0 &&
                  new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                if (cached) {
                  continue;
                }
                activity.audioCacheService.setItemFlag(url, false);
              } else {
                // An unflagged item matters only in DOWNLOADED state. It is flagged if its file
                // exists, otherwise it is reset to NONE.
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                boolean cached = autoRemove &&
                  activity.audioCacheService != null && cacheItem.fileName != null &&
                  cacheItem.fileName.length() > 0 &&
                  new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                if (cached) {
                  activity.audioCacheService.setItemFlag(url, true);
                } else {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
              }
              updatePlaylist = true;
            }
          }
        } else {
          // The current item is looked up only when the service holds this playlist. Otherwise
          // AudioItem.empty() serves as the value that matches nothing.
          boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = currentPlaylist ?
            activity.audioService.getCurrentItem() : AudioItem.empty();
          for (int i = 0, n = activity.playlist.size();
               i < n && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.uri;
            boolean isCurrentItem = item.matches(currentItem);
            if (activity.audioCacheService.hasItem(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              // Same file checks as above, except that a flagged item with its file present is
              // left untouched and does not count as a change.
              if (cacheItem.cached) {
                boolean cached = autoRemove &&
                  activity.audioCacheService != null && cacheItem.fileName != null &&
                  cacheItem.fileName.length() > 0 &&
                  new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                if (!cached) {
                  activity.audioCacheService.setItemFlag(url, false);
                  updatePlaylist = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean cached = autoRemove &&
                  activity.audioCacheService != null && cacheItem.fileName != null &&
                  cacheItem.fileName.length() > 0 &&
                  new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                if (cached) {
                  activity.audioCacheService.setItemFlag(url, true);
                } else {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
                updatePlaylist = true;
              }
              CacheItem.CacheState itemState = cacheItem.state;
              // Queued items start downloading only when autoDownload is set and the item is
              // cacheable and not a live stream.
              if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                if (item.isCacheable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.downloadFile(item.uri);
                }
              } else if (itemState == CacheItem.CacheState.PLAYING ||
                         itemState == CacheItem.CacheState.STREAMING) {
                // A PLAYING or STREAMING record that is not the service's current item is marked
                // STOPPED.
                if (!currentPlaylist || !isCurrentItem) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  updatePlaylist = true;
                }
              }
            }
            // The current item's record takes the service's state: STREAMING or PLAYING while
            // playing, PAUSED while paused, and unchanged otherwise.
            if (currentPlaylist && isCurrentItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  updatePlaylist = true;
                } else {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  updatePlaylist = true;
                }
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                updatePlaylist = true;
              }
            }
          }
        }
      }
      return new Boolean(updatePlaylist);
    }

    /**
     * Redraws the rows only when something changed and the task was not cancelled.
     */
    @Override
    protected void onPostExecute(Object o) {
      Boolean updated = (Boolean) o;
      if (!isCancelled()) {
        if (updated && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

  // ----- Static Classes ----- //

  static class Menus {
    /**
     * Group ids for the context menu. onCreateItemContextMenu adds some of them, and
     * onContextItemSelected dispatches on all of them.
     */
    static final int CONTEXT_MENU_RINGTONE = 1;
    static final int CONTEXT_MENU_NOTIFICATION = 2;
    static final int CONTEXT_MENU_ALARM = 3;
    static final int CONTEXT_MENU_SHARE = 4;
    static final int CONTEXT_MENU_TRACK_INFO = 6;
    static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    static final int CONTEXT_MENU_CACHE = 12;
    static final int CONTEXT_MENU_CACHE_UNQUEUE = 13;
    static final int CONTEXT_MENU_CACHE_PLAY_DOWNLOAD = 14;
    static final int CONTEXT_MENU_CACHE_PLAY_STREAM = 15;
    static final int CONTEXT_MENU_PAUSE = 16;
    static final int CONTEXT_MENU_STOP = 17;
    static final int CONTEXT_MENU_RESTART = 18;
    static final int CONTEXT_MENU_CACHE_REMOVE = 19;
  }

  /**
   * Ids passed to showDialog. They select the branches in onCreateDialog and onPrepareDialog.
   */
  static class Dialogs {
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
  }

  static class Prefs {
    /**
     * File name of the mode preferences read by getPrefs. The other keys below are written to the
     * activity's own preferences file.
     */
    static final String NAME = "com.mivorio.dev341420.app748147.AudioActivity";
    static final String PREF_LIST_INDEX = "listIndex";
    static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    static final String PREF_PLAYER_STATE = "playerState";
    static final String PREF_CURRENT_TRACK = "currentTrack";
  }
}
