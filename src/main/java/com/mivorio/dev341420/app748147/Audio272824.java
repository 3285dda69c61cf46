/*
 * Activity that shows one fixed set of audio tracks as a list, with play controls, and drives
 * playback through a bound AudioService. On creation it builds the playlist straight from four
 * resource arrays, or, when the list is expandable, asks the playlist manager service to load it
 * from a JSON file; the result comes back as a local broadcast to PlaylistManagerReceiver. The
 * activity's playlist and the service's playlist are reconciled each time the service connects or
 * a new list arrives. Controls follow the service only while both refer to the same list. Shuffle
 * and repeat modes are kept in shared preferences and pushed to both lists. Context-menu actions
 * set tones, share, download, manage the cache or open a track-info dialog, and the player binding
 * and receivers live from onStart to onStop.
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

public class Audio272824
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * True while the track-info dialog (id 2) should be on screen. It is saved across recreation and
   * cleared by the dialog's OK button or by cancelling it.
   */
  boolean showingTrackInfo;
  /**
   * Item whose info is being fetched behind the progress dialog (id 3). It is saved as a
   * parcelable, so a recreated activity starts the fetch again.
   */
  AudioItem pendingItem;
  /**
   * Background task filling the track-info fields. It is cancelled when the progress dialog is
   * cancelled or the activity is destroyed.
   */
  InfoTask metadataLoader;
  /**
   * Vertical scroll of the info dialog. It is read from the live view on save and reapplied by a
   * posted scrollTo once the dialog has been laid out.
   */
  int trackInfoScrollY;
  /**
   * Text for the track-info dialog. Each null or empty string hides its heading, divider and text
   * row in onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * A live stream whose uri equals this value skips the network metadata fetch and shows empty
   * stream info instead. It is restored from the saved state.
   */
  volatile String lastBadHtml;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 means not yet resolved. onCreate fills it from the app theme, and it is passed to
   * AppInfo.getAppName when share text falls back to the app name.
   */
  int accentColor = -1;
  private int toolbarColor;
  /**
   * Static, so every instance of the activity shares one resolver for isParentReachable.
   */
  private static ParentChecker parentResolver = new ParentChecker();
  /**
   * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
   */
  private boolean retainingInstance;
  private Playlist playlist;
  private PlaylistLoader cacheTask;
  private boolean cacheBound;
  /**
   * True when the track resources describe a list the playlist manager must expand. It decides
   * whether the list is loaded from JSON, saved on stop, reloaded on restart, and whether the
   * refresh action exists.
   */
  private boolean playlistExpandable;
  private CacheSyncTask metadataTask;
  private static boolean defaultEnabled = true;
  /**
   * When set, the first track starts once both the playlist and the service are available. It is
   * cleared after that check.
   */
  private boolean resumePending;
  /**
   * Track index from the launching intent's AutoPlayTrack extra. -1 means none, and it is reset to
   * -1 after one use so a later rebind does not replay it.
   */
  private int autoPlayTrack = -1;
  /**
   * Request code and track index carried across the permission dialogs and the settings screen.
   * Codes 1, 2 and 3 mean ringtone, notification sound and alarm sound, and both values go back to
   * -1 after every outcome.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * One Toast is reused, so a quick series of messages replaces the text rather than queueing
   * several toasts.
   */
  private Toast toast = null;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Both colours start from a fixed value and are replaced by applyTheme, which tints the controls
   * and the mode indicators with them.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Last text put into the track title, kept even when the view is missing. Callers compare it
   * with R.string.no_track to decide whether to overwrite it, and it is saved across recreation.
   */
  private String statusText;
  /**
   * True when the refresh spinner should run but the menu item was not available yet.
   * onCreateOptionsMenu starts the spinner when this is set.
   */
  private boolean refreshSpinning;
  /**
   * Whether the refresh item stays in the options menu. It is set only for expandable playlists.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  private SeekBar seekBar;
  /**
   * Together with bindingPending this stops onStart from binding twice. onStop unbinds if either
   * flag is set.
   */
  private boolean serviceBound = false;
  private boolean bindingPending = false;
  /**
   * Switches that decide which tone and share entries the item context menu offers and handles.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Toggled on each blink tick to alternate the elapsed-time view between shown and hidden.
   */
  private boolean titleVisible = false;
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  private LocalBroadcastManager broadcastManager;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver serviceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Inflated once for dialog 2 and reused by onPrepareDialog and onSaveInstanceState. It stays
   * null until that dialog is first created.
   */
  private View trackInfoView;
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service comes from the binder's serviceRef, whose get() may yield null. Steps below
      // check audioService before using it.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Refreshes the controls before the lists are reconciled, so the seek bar and title reflect
      // the service straight away.
      updatePlayerUi();
      // If the service is already paused on this list, the time display starts blinking at once.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTitleBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the lists match, the activity adopts the service's instance. Both then share one
          // object with one current index and state, and the adapter is pointed at it.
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
          // A service with no list or an empty list is given the activity's list, with start
          // position 0 and auto-resume off.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        if (autoPlayTrack >= 0) {
          // Starts the requested track only if the service is stopped, or paused on a different
          // list. Playback already running on this list is not interrupted, and the request is
          // dropped either way.
          if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          resumePending = false;
        } else if (resumePending) {
          playTrack(0);
          resumePending = false;
        }
      }
      // The indicators come from the saved preferences, not from the service, so they match what
      // the menus show.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // On each connection the cache service is first switched to its data file, then asked to
      // preload this activity's cache file, in that order.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.preload("Audio272824_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // Dropping cacheTask on disconnect leaves no task tied to a service that is gone.
      cacheTask = null;
    }
  };
  // Blinks the elapsed time while playback is paused.
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Alternates between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the view's space, so the
      // controls row does not shift while blinking.
      if (currentTimeView != null) {
        int visibility;
        if (titleVisible) {
          visibility = 0;
        } else {
          visibility = 4;
        }
        currentTimeView.setVisibility(visibility);
        titleVisible = !titleVisible;
      }
    }
  });
  /**
   * Polls the service's position once a second and reposts itself only while the service is
   * playing. The loop therefore ends on pause or stop, and updatePlayerUi restarts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none, so the label shows 0:00 instead of a
          // formatted time.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audio272824.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Yields "audio_event", the lower-cased type name plus a suffix.
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds share text from the item's title, with any present artist, album and year in
   * parentheses, and adds the uri for remote items. For example, title "Song", artist "A", album
   * "B" and no year gives "Song (A, B)"; with only a year "Y" it gives "Song (Y)".
   */
  private String getShareText(AudioItem item)
  {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parentheses are added only when at least one of artist, album or year is non-empty, so a
        // bare title stays bare.
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // A remote item adds a space and its URI after the title. Without a title, the URI alone
        // is used; with neither, the text is empty. A non-empty result goes through
        // R.string.listening_to.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        // An item with no title falls back to its uri for any item type. With neither a title nor
        // a uri, the text stays empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    // A non-empty text is wrapped in R.string.listening_to.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Second step of setting a tone: make sure the app can write external storage. The request code
   * and track are stored first so the asynchronous answer in onRequestPermissionsResult can finish
   * the job. If the permission is already granted, the tone is set at once.
   */
  private void setAsToneWithPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      // When Android asks for a rationale, an explanation dialog comes first. Only its positive
      // button goes on to the system permission request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
              // -1 is the positive button and -2 the negative one. Declining clears the pending
              // request so a later result cannot act on it.
              case -1:
                ActivityCompat.requestPermissions(Audio272824.this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                return;
              case -2:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // No rationale needed: request directly. The result arrives in onRequestPermissionsResult
      // with the same code.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Request codes 1, 2 and 3 map to tone types 1, 2 and 4, the values getToneTypeName
    // understands. Any other code does nothing but still clears the pending state.
    switch (requestCode) {
      case 1:
        setAsTone(trackIndex, 1);
        break;
      case 2:
        setAsTone(trackIndex, 2);
        break;
      case 3:
        setAsTone(trackIndex, 4);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON list, giving it a maximum age in
   * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272824.PlaylistManager.action.LOAD", null, this, Audio272824_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272824_playlist.json");
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the track-info fields for a stream. With metadata, the title becomes the item title, two
   * line separators, then the current song title, and the Shoutcast field lists status, listeners,
   * peak, maximum and bitrate on separate lines. Artist, album and year are always blanked, so
   * those rows are hidden.
   */
  private void setTrackInfo(AudioItem item, StreamMetadata metadata)
  {
    String info;
    // Compared by reference with StreamMetadata.empty(), so only that exact object counts as
    // empty.
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String separator = System.getProperty("line.separator");
      // Example: item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune". An empty
      // song title leaves just "Radio".
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      info = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      info = "";
    }
    trackInfoShoutcast = info;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called when stream metadata is ready. It clears the fetch state at once, then posts the UI
   * work to the handler: remove the progress dialog, fill the fields, reset the scroll and show
   * the info dialog.
   */
  void showStreamInfo(final AudioItem item, final StreamMetadata metadata)
  {
    metadataLoader = null;
    pendingItem = null;
    if (handler != null) {
      // The handler was created on the activity's thread, so the dialog calls run there, whatever
      // thread delivered the result.
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed, not dismissed, so onCreateDialog builds a fresh one
          // next time.
          Audio272824.this.removeDialog(3);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon in the secondary colour. SHUFFLE only switches the tint to
   * the primary colour and leaves the current drawable. Any other value falls back to the
   * sequential look.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the activity's list and to the service's list, refreshes the
   * indicator, saves the mode and shows the message if one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service's list is shuffled only when hasSameOrder does not report a match with the
      // activity's list, for example when the service holds the very object shuffled just above. A
      // missing activity list always leads to a shuffle.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // Stored under PLAYLIST_MODE as the enum name; getShuffleMode reads it back with valueOf.
        // commit writes synchronously before returning.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon
   * and ALL_TRACKS the plain icon, both in the primary colour. Any other value falls back to the
   * OFF look.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the repeat mode to the service first, then to the activity's list. It then refreshes
   * the indicator, stores the mode under REPEAT_MODE and shows the message if one is given.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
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
   * Null or empty messages are ignored. The single Toast is created on first use with LENGTH_SHORT
   * (0) and afterwards only has its text replaced.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", 0);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument. Back or
   * touching outside goes to the separate cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when the service is playing this activity's list; otherwise the
   * play button shows. Exactly one of the two is VISIBLE (0) and the other GONE (8).
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(0);
        return;
      }
      pauseButton.setVisibility(8);
    }
  }

  /**
   * Asks the cache service for the full path of a cached file name and checks that the file
   * exists. It is false without a bound cache service or with a null or empty name.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
  }

  private boolean isNewMetadata(String uri)
  {
    // True for any non-null uri other than the one in lastBadHtml. A null uri counts as not new.
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * First step of setting a tone on API 23 and above: ask the user to allow writing system
   * settings. The positive button opens this package's MANAGE_WRITE_SETTINGS screen with request
   * code 50, and onActivityResult continues from there. Cancelling or declining clears the pending
   * request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
            Audio272824.this.startActivityForResult(intent, 50);
            return;
          case -2:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands the given playlist to the service, keeping the service's current track selected when the lists match.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a service or a new list. A service with no list simply receives the
    // new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // If the service holds exactly the activity's current list, no index is transferred. If it
        // holds an unrelated list (not isSameAs the new one), the method returns and the service
        // keeps its own list.
        if (!servicePlaylist.isIdenticalTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Prefers the service's current index when that slot holds the item actually playing.
          // Otherwise the playing item is looked up in the new list, first as an item and then by
          // uri. For example, index 3 pointing at a different item than getCurrentItem forces the
          // lookup, and -1 results when nothing matches.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that is not valid leaves the new list's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state onto the new list so the adapter can show it.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Resolves the control colours and tints the controls. -1 means the primary colour comes from
   * the toolbar theme; if there is none, primaryColor keeps its previous value. The secondary
   * colour is derived from the primary through the same theme. Play, pause, skip and the time and
   * title texts get the primary colour; the shuffle and repeat indicators get the secondary one.
   */
  private void applyTheme(int color)
  {
    if (color == -1) {
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        primaryColor = color;
      }
    } else {
      primaryColor = color;
    }
    secondaryColor = primaryColor;
    int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(primaryColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(primaryColor);
    }
  }

  /**
   * Last step of setting a tone. It needs mounted external storage, a playlist, a valid index, an
   * item that is not a live stream, and telephony for ringtones (type 1). It then starts
   * SetRingtoneService with the item, the playlist folder and the type. Each failure shows a long
   * toast (1 is LENGTH_LONG) naming the tone type.
   */
  private void setAsTone(int trackIndex, int toneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeName(toneType)), 1).show();
            return;
          }
          // Type 1 is refused on devices that report no phone radio.
          if (!hasTelephony() && toneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", toneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(toneType)), 1).show();
  }

  private void setTotalTime(String time)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Makes the index current in the activity's list, then, only if the adapter has an item there
   * and the service exists, hands the list over and sends a play action with that index. If the
   * service is not bound yet, the same intent is used to bind (1 is BIND_AUTO_CREATE), and the UI
   * refresh waits for onServiceConnected.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      // Start position 0 and auto-resume off make the chosen track start from the beginning, not
      // from a remembered position.
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes updatePlayerUi look it up again and write the new
      // now-playing text.
      trackTitleView = null;
      if (!serviceBound) {
        bindingPending = true;
        bindService(intent, playerConnection, 1);
        return;
      }
      updatePlayerUi();
    }
  }

  private void setCurrentTime(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Maps tone types 1, 2 and 4 to ringtone, notification sound and alarm sound labels. Any other
   * value throws IllegalArgumentException, so callers must pass only those three.
   */
  private String getToneTypeName(int toneType)
  {
    int resId;
    if (toneType != 4) {
      switch (toneType) {
        case 1:
          resId = R.string.ringtone;
          break;
        case 2:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + toneType);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * statusText is updated even when the title view cannot be found, so it still reflects the last
   * intended title.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Rebuilds the list from the resource arrays through the playlist manager. An empty named
   * playlist carrying the saved modes and this class as owner is set as the manager's current
   * playlist. The EXPAND request then names the four resource arrays and asks for a save
   * afterwards, and the spinner starts until PLAYLIST_EXPANDED or an error arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272824.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272824_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio272824/playlist_748147_341420_272824";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio272824_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272824_track_files);
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272824_track_titles);
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272824_track_descriptions);
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272824_track_types);
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272824_playlist.json");
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshIndicator();
  }

  /**
   * Attaches the current playlist to the list view, creating the adapter on first use and swapping
   * its list afterwards. It then scrolls to the saved row. If the service is already bound, it
   * also applies a pending auto-play or resume.
   */
  private void bindPlaylist()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272824));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      // The row index comes from the per-activity preferences written by savePlaybackState, with 0
      // as default.
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Same rule as on service connect: start only when the service is stopped, or paused on
        // another list. The requested index is dropped in either case.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!resumePending) {
          // With neither an auto-play track nor a pending resume, nothing else is done and
          // resumePending stays as it is.
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      resumePending = false;
    }
  }

  /**
   * Named preferences holding the shuffle and repeat modes. They are separate from
   * getPreferences(0), which holds the list position and playback state.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", 0);
  }

  /**
   * The saved mode wins, with OFF as default. Enum.valueOf throws on an unknown stored name rather
   * than returning null. The fallbacks to the list, then the service, then OFF are reached only
   * when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode mode;
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode mode;
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Records the first fully visible row (0 when none is fully visible) and, if a playlist exists,
   * its playback state name and current index. Called from onPause and before a refresh. Nothing
   * is written when there is no layout manager.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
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
   * True only when the service exists, the activity has a list and that list isSameAs the
   * service's. Most controls use this to decide whether to reflect or command the service.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // From API 23, writing system settings needs a special grant. Earlier versions always allow
    // it.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // 0 is PHONE_TYPE_NONE, so a device with no phone radio reports false. A missing telephony
    // manager counts as telephony present.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  private void startRefreshIndicator()
  {
    boolean pending;
    if (refreshMenuItem != null) {
      // Replaces the refresh item's icon with an indeterminate progress view while the playlist is
      // being rebuilt.
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      pending = false;
    } else {
      // The menu is not ready yet; start once it is created.
      pending = true;
    }
    refreshSpinning = pending;
  }

  /**
   * Finds the seek bar if needed, moves it to 0 and shows 0:00.
   */
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void stopRefreshIndicator()
  {
    if (refreshMenuItem != null) {
      // Clearing the action view restores the normal refresh icon. Resetting refreshSpinning stops
      // a recreated menu from restarting the spinner.
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    refreshSpinning = false;
  }

  /**
   * Syncs the seek bar, times, title and play/pause buttons with the service. The seek bar is
   * looked up again each time because onStop drops it. The controls are live only when the service
   * is playing this activity's list; otherwise everything resets to no track, blinking stops and
   * the list is redrawn.
   */
  private void updatePlayerUi()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is overwritten only when the view was dropped, nothing was recorded, or the
          // placeholder no-track text is shown. An error message set elsewhere therefore stays.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String time;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // The once-a-second progress loop starts only while playing and stops itself afterwards.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags count. The service seeks only when it is playing this list, but the
            // elapsed label follows the drag either way.
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();
      // The adapter is redrawn so the rows reflect the reset player state.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Makes the activity's list the manager's current playlist, then asks the manager to save it to
   * the JSON file. The order matters because the manager saves whatever is current.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272824.PlaylistManager.action.SAVE", null, this, Audio272824_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272824_playlist.json");
    Audio272824_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startTitleBlink()
  {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  /**
   * Stops only when the time view is known, and then forces it VISIBLE so it is not left hidden
   * halfway through a blink.
   */
  private void stopTitleBlink()
  {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(0);
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id encodes the action and its item id carries the track position, which
   * onContextItemSelected reads back. Group 6 is track info, 1 ringtone (only on devices with
   * telephony), 2 notification, 3 alarm and 4 share. Without a valid position no entries are
   * added.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio272824_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Parent activity class names come from a string-array resource.
   */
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
  protected boolean isParentReachable()
  {
    // Delegates to the shared resolver, passing the string "material".
    return parentResolver.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 is the write-settings screen. If permission is now granted and a request is
    // pending, the storage permission step follows; otherwise the pending request is dropped.
    // super still runs for every result.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setAsToneWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons. Play, pause and stop do nothing until the service is bound.
   * Previous and next command the service when it is playing this list; otherwise they only move
   * the activity's list cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
   * ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Plays the list's current index, or index 0 when there is no list.
          intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return;
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      } else {
        if (id == R.id.prev) {
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
          return;
        }
        if (id == R.id.next) {
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
          return;
        }
        if (id == R.id.indicator_shuffle) {
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat) {
          switch (getRepeatMode()) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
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
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // Item id -1 carries no track position and goes to super. For the other ids the group decides
    // the action, and almost every path returns true.
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        Intent intent = null;
        boolean changed = false;
        // The label lets inner cases leave both switches with break outer and return true without
        // reaching the analytics calls after the inner switch.
        outer:
        switch (groupId) {
          case 1:
            // Tone entries check write-settings first. Granted goes on to the storage permission
            // step; otherwise the settings screen is requested first. A disabled feature just
            // returns true with no action.
            if (ringtoneEnabled) {
              if (canWriteSettings()) {
                setAsToneWithPermission(1, itemId);
                return true;
              }
              requestWriteSettingsPermission(1, itemId);
              return true;
            }
            break;
          case 2:
            if (notificationEnabled) {
              if (canWriteSettings()) {
                setAsToneWithPermission(2, itemId);
                return true;
              }
              requestWriteSettingsPermission(2, itemId);
              return true;
            }
            break;
          case 3:
            if (alarmEnabled) {
              if (canWriteSettings()) {
                setAsToneWithPermission(3, itemId);
                return true;
              }
              requestWriteSettingsPermission(3, itemId);
              return true;
            }
            break;
          case 4:
            if (shareEnabled) {
              if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                  // getShareText returns an empty string when the item has no text.
                  String text = getShareText(selected);
                  // An empty share text falls back to the app name.
                  String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
              }
              if (intent != null) {
                startActivity(intent);
                return true;
              }
            }
            break;
          default:
            switch (groupId) {
              // Download-and-play: a PendingIntent for AudioService to play this track in this
              // playlist is handed to the cache service for when the download finishes. It carries
              // a second PendingIntent that reloads the playlist JSON. Streams and items that
              // cannot be cached are skipped.
              case 11:
                // Download the track and play it once the download is done.
                if (playlist != null) {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator. With flags 0,
                    // a matching earlier PendingIntent would otherwise be reused.
                    int requestCode = IdGenerator.nextId();
                    Playlist currentPlaylist = playlist;
                    String title = selected.title;
                    Intent playIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                      playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272824_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                      playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio272824_PlaylistManager.createLoadIntent(this, "Audio272824_playlist.json");
                    playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service != null) {
                      // When bound, the cache service is called directly. Otherwise the same
                      // request is sent as a DOWNLOAD intent with AUTOPLAY true and the play
                      // PendingIntent.
                      if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(selected.uri, false, true, service);
                        break;
                      }
                      Intent downloadIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", selected.uri);
                      downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", service);
                      startService(downloadIntent);
                      break;
                    }
                    // PendingIntent.getService returned null, so nothing is queued and the user is
                    // told.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    return true;
                  }
                }
                break outer;
              // Download only, with AUTOPLAY false and no play PendingIntent, for items that can
              // be cached and are not live streams.
              case 12:
                if (playlist != null) {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                    if (audioCacheService != null) {
                      audioCacheService.downloadFile(selected.uri);
                      return true;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", selected.uri);
                    downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                break outer;
              case 13:
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // here.
                if (playlist != null && audioCacheService != null) {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null) {
                    audioCacheService.cancelDownload(selected.uri);
                    return true;
                  }
                }
                break outer;
              case 14:
              case 15:
                playTrack(itemId);
                break;
              // Pauses only if the service is playing this list and the chosen row is its current
              // track. Start position and auto-resume are reset before the pause action is sent.
              case 16:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                  return true;
                }
                break outer;
              // Stop uses the same guard as pause: this list, current track.
              case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  return true;
                }
                break outer;
              case 18:
                // Restart the track from the beginning.
                if (audioService != null && playlist != null) {
                  // For the track now playing, the service seeks to 0 and the cached progress for
                  // its uri is zeroed. For any other track only the cached progress is zeroed,
                  // which needs the cache service. The list is redrawn when something changed.
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                      audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                  } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                    changed = true;
                  }
                  if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break outer;
              // Deletes the cached file for the item, directly when bound and otherwise through a
              // DELETE intent to the cache service.
              case 19:
                if (playlist != null) {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null) {
                    if (audioCacheService != null) {
                      audioCacheService.deleteCache(selected.uri);
                      return true;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", selected.uri);
                    startService(deleteIntent);
                    return true;
                  }
                }
                break outer;
              default:
                return super.onContextItemSelected(item);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }
      } else if (playlist != null) {
        // Group 6: remember the item and show the progress dialog. onPrepareDialog then starts the
        // fetch that fills the info dialog.
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null) {
          pendingItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // super.onCreate runs first so the base class can set the layout before the views below are
    // looked up.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio272824_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(8);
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
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The accent colour is resolved once from the theme and reused for share fallback text.
    if (accentColor == -1) {
      accentColor = AppInfo.getThemeColor(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was in progress counts as showing track info, which changes the age passed to
      // the playlist load below.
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
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no track should start automatically.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    resumePending = false;
    // If the manager is not already busy, an expandable list is loaded from JSON and a fixed list
    // is built directly from the four resource arrays and bound.
    if (!Audio272824_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio272824_track_types, R.array.Audio272824_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Allows a saved list up to one day old (86400000 ms = 24 × 3600 × 1000). 0 is passed
        // instead while a track-info dialog is being restored.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio272824/playlist_748147_341420_272824";
        Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Audio272824_track_files, R.array.Audio272824_track_titles,
            R.array.Audio272824_track_descriptions, R.array.Audio272824_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        bindPlaylist();
      }
    } else {
      // The manager is busy, so the list will arrive by broadcast once the receivers register in
      // onStart. A fresh start still works out whether the list is expandable, and an expansion in
      // progress shows the spinner.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio272824_track_types, R.array.Audio272824_track_files);
      }
      if (Audio272824_PlaylistManager.isExpanding(this)) {
        startRefreshIndicator();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
    // screen.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Uses the toolbar theme colours until onToolbarSwatchReady supplies a colour.
    applyTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id) {
      case 2:
        // The info layout is inflated once per dialog instance and kept so onPrepareDialog can
        // fill it. OK and cancel both mark the dialog as no longer showing.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
      case 3:
        // Indeterminate progress shown while track info loads. Cancelling it cancels the running
        // task and removes the dialog so a fresh one is built next time; nothing happens if no
        // task is running.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            if (metadataLoader != null) {
              metadataLoader.cancel(true);
              metadataLoader = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar instead of the overflow.
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept and remembered only for expandable lists. A spinner requested
    // before the menu existed starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshIndicator();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // Cancels any metadata fetch and drops the service reference and blinker before the base
    // teardown.
    if (metadataLoader != null) {
      metadataLoader.cancel(true);
      metadataLoader = null;
    }
    pendingItem = null;
    audioService = null;
    if (titleBlinker != null) {
      titleBlinker.stop();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Shuffle items set the mode but report unhandled, so the base class also sees them. Repeat
    // items count as handled only when a playlist exists.
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, 1).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before the list is rebuilt, so bindPlaylist can scroll back
        // to it.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
        String text = "";
        // While the service has a track, the share text is its now-playing text (unless that is
        // the placeholder), followed by the uri for remote items. Otherwise the activity's current
        // item goes through getShareText. Empty text falls back to the app name.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + current.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = getShareText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the list position and playback state whenever the activity leaves the foreground.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Fills the info dialog from the stored strings. Each of artist, album, year, Shoutcast and
    // description shows its heading, divider and text (VISIBLE 0) when non-empty and hides all
    // three (GONE 8) otherwise. An empty title shows track_has_no_title.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(0);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(0);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(0);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(0);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Scrolling is posted so it runs after the dialog's layout; a scroll set before
              // layout would have no content height to move into.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
        return;
      }
    } else if (id == 3) {
      // Starts the fetch behind the progress dialog. A live stream with a new uri gets a network
      // metadata task, and a repeated uri shows empty stream info at once. An asset is read
      // through its file descriptor, and anything else through the uri. With no pending item an
      // error task is posted.
      AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewMetadata(item.uri)) {
            pendingItem = item;
            TrackLoadCallback callback = new TrackLoadCallback(this, item);
            StreamInfoTask2 task = new StreamInfoTask2(callback);
            metadataLoader = task;
            task.execute(new String[] { item.uri });
            return;
          }
          showStreamInfo(item, StreamMetadata.empty());
          return;
        }
        pendingItem = item;
        TrackInfoCallback callback = new TrackInfoCallback(this, item);
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(callback);
          metadataLoader = task;
          try {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Asset path: folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
            // folder uses the uri alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            metadataLoader = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new ApplyTrackInfoTask(this, item));
            }
            return;
          }
        }
        StreamInfoTask task = new StreamInfoTask(callback);
        metadataLoader = task;
        task.execute(new String[] { item.uri });
        return;
      }
      if (handler != null) {
        handler.post(new TrackInfoErrorTask(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entries that match the saved modes each time the menu is shown, so the
    // radio marks follow toolbar toggles.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
      case 1:
        // 0 is PERMISSION_GRANTED. An empty grantResults array, as when the request is
        // interrupted, sets nothing. Codes 1, 2 and 3 map to tone types 1, 2 and 4 with the stored
        // track index.
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsTone(pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsTone(pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsTone(pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending values are cleared after every result, including codes passed to super.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable lists are refreshed on restart. A manager status of EXPANDED triggers a new
    // expansion, and SAVED triggers a reload of a list up to one day old.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio272824_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a non-configuration instance is being retained; onPause clears the mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Keys written here are the ones onCreate reads back. The scroll offset is saved only while
    // the info dialog is showing; otherwise onCreate falls back to 0.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // The player type is read again on every start so a changed preference takes effect.
    streamType = PodcastPreferences.getPlayerType(this);
    // Binds with a START action and player type 0, unless bound or binding already.
    // onServiceConnected finishes the setup.
    if (!serviceBound && !bindingPending) {
      bindingPending = true;
      Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, 1);
    }
    // Receivers are registered only when absent and are dropped in onStop, so repeated starts do
    // not register twice. They use the in-process LocalBroadcastManager.
    if (serviceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null) {
        broadcastManager.registerReceiver(serviceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272824.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev341420.app748147.Audio272824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev341420.app748147.Audio272824.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev341420.app748147.Audio272824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev341420.app748147.Audio272824.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Syncs the controls at once; they update again when the service connects.
    updatePlayerUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is saved on stop unless the manager is already saving or expanding, so a
    // running job is not written over.
    if (playlistExpandable && !Audio272824_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    if (serviceBound || bindingPending) {
      // Unbinds when bound or still binding, so a bind request in flight is not left open.
      unbindService(playerConnection);
      serviceBound = false;
      bindingPending = false;
    }
    if (serviceReceiver != null) {
      broadcastManager.unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshIndicator();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // -1 means no background swatch, so the controls keep their background. The foreground colour
    // always goes to applyTheme, where -1 again means the toolbar theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Handles manager results. PLAYLIST_LOADED adopts the manager's list, and
      // PLAYLIST_NOT_LOADED falls back to expanding from resources. PLAYLIST_EXPANDED adopts the
      // rebuilt list and stops the spinner, and ERROR with status ERROR_EXPANDING also stops it.
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev341420.app748147.Audio272824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded) {
        // Decided against the old list before it is replaced: the service receives the new list
        // only if it is bound and has either no list or one equivalent to the old one. A true
        // value therefore also means audioService is not null.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        // Saved modes are read first and applied to the arriving list, so a loaded file cannot
        // override the user's current choice.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio272824_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          bindPlaylist();
          updateModeIndicators();
          // The newly loaded list is saved right away through the manager.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlayerUi();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTitleBlink();
          }
        }
        return;
      }
      if ("com.mivorio.dev341420.app748147.Audio272824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev341420.app748147.Audio272824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same service rule as for a load. Unlike the load path there is no save, because the
        // expand request already asked for one, and no player UI refresh.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio272824_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          bindPlaylist();
          updateModeIndicators();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshIndicator();
        return;
      }
      if (!"com.mivorio.dev341420.app748147.Audio272824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev341420.app748147.Audio272824.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must hold a PlaylistStatus name when present. Only an expansion error
        // changes the UI.
        String status = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshIndicator();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  public class AudioServiceReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this activity's list, so another
      // list's playback does not move these controls.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
        intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold a PlaybackState name; Enum.valueOf throws on null or any other
        // value.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the new title and the pause button and resets the position. Stopped
          // resets the seek bar and clears any real title. Playing does a full refresh, and Paused
          // shows play and starts the blink.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTitleBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;
          default:
            break;
        }
        // Every state change redraws the list so the rows reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
        if (nowPlaying != null && nowPlaying.length() != 0) {
          // A non-empty text is replaced by an empty one when the service is stopped and a real
          // title is showing. An empty or missing text shows the no-track placeholder.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      if (!"com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
        // Only ERROR broadcasts with a message change the title. TRACK_CHANGED needs nothing here.
        String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Reconciles the cache state of every playlist track with the files on disk and the player state.
  final class CacheSyncTask
  extends AsyncTask
  {
    /**
     * The activity whose playlist and services are checked. It must be set before execute, since
     * doInBackground reads everything through it.
     */
    Audio272824 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist list = activity.playlist;
      boolean changed = false;
      if (list != null && activity.audioCacheService != null) {
        // storageReadable decides whether files on disk are trusted. downloadAllowed decides
        // whether queued downloads start.
        boolean storageReadable = CachePrefs.isAvailable();
        boolean downloadAllowed = CachePrefs.isAvailable();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, the empty item is used so that no track here
          // matches as current.
          AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // Cancellation is checked before each item, so cancel(true) from onStop ends the loop
          // early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.matches(current);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A cached flag with no file behind it is cleared. A DOWNLOADED entry without the
                // flag is marked cached if its file exists, and otherwise reset to NONE.
                if (cacheItem.cached) {
                  if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // A queued entry starts downloading when allowed and the item can be cached and is
                // not live. A PLAYING or STREAMING entry that is not the current track of the
                // service's list is set to STOPPED.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes its state from the player: STREAMING or PLAYING while
              // playing, PAUSED while paused. In any other player state the entry is left as it
              // is.
              if (isCurrentPlaylist && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a player service only the cached flags are reconciled with the files on disk;
          // playback states are not touched.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // The Boolean result tells onPostExecute whether any cache entry changed.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // Runs on the UI thread and redraws the list only when the task was not cancelled and
      // something changed.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
