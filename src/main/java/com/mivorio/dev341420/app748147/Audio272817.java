/*
 * Shows a playlist of audio tracks and controls playback by binding to AudioService and sending it
 * action intents. The list is built directly from resource arrays or, when it is expandable,
 * obtained from the playlist manager service, whose broadcasts hand the loaded or expanded list
 * back through PlaylistManagerReceiver. The service's own broadcasts drive the seek bar, times,
 * title and play/pause buttons through AudioServiceReceiver. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters, so the two must stay paired.
 * Long-pressing a row opens a context menu whose group ids pick actions: setting a ringtone after
 * a chain of permission checks, sharing, fetching track info into managed dialogs 2 and 3, and
 * cache downloads. Shared state includes the current playlist, the service reference, the pending
 * ringtone request and the track info fields kept across recreation.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
 * The activity passes itself to PlaylistAdapter as the click, item-click and context-menu listener
 * in refreshPlaylistAdapter, so row taps and long presses arrive in onItemClick,
 * onCreateItemContextMenu and onContextItemSelected here.
 */
public class Audio272817 extends MivorioActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

   /**
    * Kept so savePlaylistState can read the first fully visible row and refreshPlaylistAdapter can
    * scroll back to the saved one.
    */
   protected LinearLayoutManager layoutManager;
   private static boolean debugMode = true;
   /**
    * Color.WHITE is 0xffffffff, so masking it with 0xdfffffff keeps the white channels and lowers
    * alpha from 0xff to 0xdf, a slightly translucent white. These start values last only until
    * applyToolbarColors, called at the end of onCreate, replaces them from the toolbar theme.
    */
   private int primaryIconColor = Color.WHITE & 0xdfffffff;
   private int secondaryIconColor = Color.WHITE & 0xdfffffff;
   /**
    * Set by the connection callback and cleared on disconnect or in onStop; playTrack checks it to
    * decide whether to bind again.
    */
   private boolean serviceBound = false;
   /**
    * Set just before each bindService call so onStart does not bind a second time while a
    * connection is still pending; onStop unbinds when either this flag or serviceBound is true,
    * then clears both.
    */
   private boolean serviceStartRequested = false;
   protected RecyclerView recyclerView;
   /**
    * The list shown in the RecyclerView. It can be a different instance from the service's list;
    * isSameAs decides whether the two describe the same playlist, and several paths replace one
    * with the other.
    */
   private Playlist currentPlaylist;
   /**
    * Created on the thread that builds the activity, so runnables posted from the info task
    * callbacks run on the UI thread, where dialogs and views may be touched.
    */
   private final Handler handler = new Handler();
   private PlaylistLoader caches;
   /**
    * Reconciles the activity's list with the service's as soon as the binding completes, then runs
    * any pending auto-play. The order matters: the service's playlist is settled before playTrack
    * is called, so playTrack hands over the list it expects.
    */
   private ServiceConnection playServiceConnection = new ServiceConnection()
   {

      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder binder)
      {
         // The binder carries a reference to the service; get() can yield null once the referent
         // is gone, which is why the code below checks audioService before use.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         // Redraws seek bar, times, title and buttons from the service state that is now known.
         refreshPlaybackUi();
         // A track paused on this playlist gets the blinking time display back, which onStop had
         // stopped.
         if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() ==
               AudioService.PlaybackState.Paused)
         {
            startBlinking();
         }
         if (currentPlaylist != null && audioService != null)
         {
            Playlist playlist = audioService.getPlaylist();
            // A service with no list, or an empty one, takes this activity's list, starting at
            // position 0 with auto-resume off.
            if (playlist == null || playlist.size() == 0)
            {
               audioService.setPlaylist(currentPlaylist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }
            else if (currentPlaylist.isSameAs(playlist))
            {
               // When the service already holds an equivalent list, the activity adopts the
               // service's instance so both share current index and playback state, and the
               // adapter is pointed at it so row highlights follow the service.
               currentPlaylist = playlist;
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.setPlaylist(playlist);
               }
            }
            // autoPlayTrackIndex comes from the "AutoPlayTrack" launch extra read in onCreate; -1
            // means no request.
            if (autoPlayTrackIndex >= 0)
            {
               // Playback starts only when it would not interrupt this playlist: with the service
               // stopped, or paused on some other list, the requested track plays; with the
               // service paused on this list, nothing is started.
               if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist())))
               {
                  playTrack(autoPlayTrackIndex);
               }
               // Cleared whether or not a track was started, so the request is used once and a
               // later reconnect does not replay it.
               autoPlayTrackIndex = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               // With no index but a pending request, playback starts from the first row.
               playTrack(0);
               autoPlayPending = false;
            }
         }
         // Shuffle and repeat icons are redrawn from the stored modes even when no playlist
         // exists.
         updateIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName)
      {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
         // to null.
         serviceBound = false;
      }
   };
   private String statusText;
   private int toolbarColor;
   /**
    * Gives access to the cache service used by the context menu's download, delete and progress
    * actions and by TrackCacheTask; when cacheService is null those actions start
    * AudioCacheService with an intent instead.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {

      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder binder)
      {
         // Same binder scheme as the playback connection: the service comes from the binder's
         // reference.
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheServiceBound = true;
         // The cache service is switched to the named data file before the per-activity file is
         // preloaded.
         cacheService.switchFile("audio_cache.dat");
         cacheService.preload("Audio272817_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName)
      {
         cacheServiceBound = false;
         // The cache field is dropped together with the flag when the service goes away.
         caches = null;
      }
   };
   private AudioCacheService cacheService;
   private boolean cacheServiceBound;
   private Audio272817.TrackCacheTask infoTask;
   private Audio272817.AudioServiceReceiver audioServiceReceiver;
   private Audio272817.SetRingtoneReceiver setRingtoneReceiver;
   private Audio272817.PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   // Blinks the current time while playback is paused.
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            // Each tick shows the view if it was hidden and hides it if it was shown, giving an
            // on-off blink; blinkVisible holds the state for the next tick.
            currentTimeView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   /**
    * The trackInfo fields hold what dialog 2 shows. The info callbacks or setStreamTrackInfo fill
    * them, onPrepareDialog reads them, and they are saved and restored with the instance state.
    */
   String trackInfoTitle;
   String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   /**
    * True when the playlist is built by the playlist manager service rather than straight from
    * resources; it drives loading in onCreate, reloading in onRestart and saving in onStop.
    */
   private boolean playlistExpandable;
   private boolean autoPlayPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean resumingFromConfigChange;
   /**
    * Holds the uri of the last live stream whose metadata came back empty; isNewBad7Html compares
    * against it so the same stream is not queried again. Volatile because a posted runnable writes
    * it and the dialog preparation reads it.
    */
   volatile String lastBad7Html;
   /**
    * The track whose info is being fetched. It is saved as a parcelable, so after recreation
    * onCreate sees it and the preparation of dialog 3 restarts the fetch.
    */
   AudioItem pendingInfoItem;
   /**
    * The running info fetch; the cancel listener of dialog 3 and onDestroy cancel it.
    */
   InfoTask currentInfoTask;
   /**
    * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set only for
    * expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * Remembers a refresh animation requested before the menu item existed, so onCreateOptionsMenu
    * can start it; it is also saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Set in onCreateOptionsMenu only when the refresh action is kept and null otherwise, which the
    * animation methods treat as not ready.
    */
   private MenuItem refreshMenuItem;
   /**
    * Static, so one checker serves every instance of this activity.
    */
   private static MivorioActivity.ParentChecker sharedActivityHelper = new MivorioActivity.ParentChecker();
   /**
    * These flags gate the entries in onCreateItemContextMenu, the matching branches of
    * onContextItemSelected, and the share action in onCreateOptionsMenu.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;
   private boolean blinkVisible = false;
   private int displayRotation = -1;       // Set to the system-reported rotation of the display
   private int pendingRingtoneType = -1;   // Menu choice (1 ringtone, 2 notification, 3 alarm) of a pending request
   private int pendingTrackIndex = -1;     // 0-based track index, so -1 is unset

   /**
    * Replaced from PodcastPreferences in onStart each time the activity becomes visible.
    */
   private PlayerType streamMode = PlayerType.STREAM;
   private SeekBar seekBar;
   private TextView totalTimeView;
   private TextView currentTimeView;
   /**
    * One toast is reused by showToast, so a new message replaces the one showing instead of
    * queueing behind it.
    */
   private Toast toast = null;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Null until the playback connection delivers the service, and set back to null in onDestroy,
    * so each use checks it first.
    */
   private AudioService audioService;
   /**
    * -1 means not yet read; onCreate fills it from AppInfo, and the share paths use it to look up
    * the app name.
    */
   int themeColor = -1;
   /**
    * Track requested through the launch intent; it is used by onServiceConnected or
    * refreshPlaylistAdapter, whichever runs with both the playlist and the service present.
    */
   private int autoPlayTrackIndex = -1;

   /**
    * Builds the share text inside the listening_to string. Example: title "Song", artist "A", no
    * album, year "1999" gives "Song (A, 1999)", followed by a space and the uri when the item has
    * one. With an empty title only the uri is used, and an empty text is returned as is.
    */
   private String describeTrack(AudioItem item)
   {
      // Stays empty when item is null, and the final line then returns "" instead of a formatted
      // string.
      String shareText = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // Parentheses are added only if at least one detail exists, so a title with no artist,
            // album or year is used bare. Example: album "B" and year "2001" with no artist give
            // "Song (B, 2001)".
            if (hasArtist || hasAlbum || hasYear)
            {
               String titleWithDetails = title + " (";
               if (hasArtist)
               {
                  titleWithDetails += artist;
                  if (hasAlbum)
                  {
                     titleWithDetails += ", " + album;
                  }
                  if (hasYear)
                  {
                     titleWithDetails = titleWithDetails + ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  titleWithDetails += album;
                  if (hasYear)
                  {
                     titleWithDetails = titleWithDetails + ", " + year;
                  }
               }
               else
               {
                  if (hasYear)
                  {
                     titleWithDetails = titleWithDetails + year;
                  }
               }
               // The closing parenthesis is added here once for all three detail branches.
               title = titleWithDetails + ")";
            }
            shareText = title;
            // Only remote items get their uri appended; local tracks are described by text alone.
            if (item.isRemote())
            {
               if (shareText.length() > 0)
               {
                  shareText += " ";
               }
               shareText += item.uri;
            }
         }
         else
         {
            // With no title the uri stands in by itself, whether or not the item is remote; an
            // empty or null uri leaves the text empty.
            title = item.uri;
            shareText = "";
            if (title != null && title.length() > 0)
            {
               shareText = item.uri;
            }
         }
      }
      // The text is wrapped in the listening_to format; returning "" for empty text lets callers
      // substitute the app name.
      return shareText.length() > 0 ? getString(R.string.listening_to, new Object[]{shareText}) : "";
   }


   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the shared checker with this activity and the fixed "material" key.
      return sharedActivityHelper.isReachable(this, "material");
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // The check marks are recomputed from the stored modes each time the menu opens, so they
      // also follow changes made through the on-screen indicator buttons.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null)
      {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if (shuffleMenu != null)
         {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            MenuItem mi;
            // Any mode other than SEQUENTIAL checks the "on" item.
            mi = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                      R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (mi != null)
            {
               mi.setChecked(true);
            }
         }
      }
      // And the same for Repeat mode.
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int id;
            // ONE_TRACK and ALL_TRACKS select their own items; any other mode checks "off".
            switch (repeatMode)
            {
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               default:
                  id = R.id.repeat_mode_off;
                  break;
            }
            MenuItem mi = repeatMenu.findItem(id);
            if (mi != null)
            {
               mi.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   private View trackInfoView;

   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         // Preferences are the first source: the stored name defaults to SEQUENTIAL, and valueOf
         // throws IllegalArgumentException if the stored text does not name a constant.
         shuffleMode = Playlist.ShuffleMode.valueOf(
               prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (shuffleMode == null)
      {
         if (currentPlaylist != null)
         {
            shuffleMode = currentPlaylist.shuffleMode;
         }
         else if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (ib != null)
      {
         // SHUFFLE changes only the tint and keeps the current drawable; the other modes reset the
         // shuffle icon and use the secondary tint, so on and off differ by colour.
         switch (shuffleMode)
         {
            case SHUFFLE:
               ib.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
               break;
            case SEQUENTIAL:
               ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               ib.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               ib.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Set the playlist to either shuffle (random ordered tracks) or sequential (in order) mode. If a shuffle indicator
    * View exists, set its look to this mode. If a message is passed in, then pop up a short Toast message with that
    * message.
    *
    * @param shuffleMode    Which shuffle mode to use, a Playlist.ShuffleMode enum.
    * @param toastMsg The Toast message to show, if not null or empty. If so, the caller should pass in the
    *                       localized string.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
   {
      // Get the playlist wherever it is, set the mode, and store it.
      Playlist playlist = null;
      // The activity's list gets the new mode first and is reshuffled at once when shuffling is
      // turned on.
      if (currentPlaylist != null)
      {
         currentPlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            currentPlaylist.shuffle();
         }
      }
      if (audioService != null)
      {
         playlist = audioService.getPlaylist();
      }
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         // The service's list is shuffled only when its order does not already match the
         // activity's, so a list that already has the new shuffled order is not shuffled a second
         // time.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist)))
         {
            playlist.shuffle();
         }
      }
      // After both lists are updated, the icon and the stored preference follow; getShuffleMode
      // reads that preference back on later calls.
      updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null)
         {
            edit.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so a getShuffleMode call right after sees the new
            // value.
            edit.commit();
         }
      }
      if (toastMsg != null && toastMsg.length() > 0)
      {
         // Toast the message, if it exists and length > 0
         showToast(toastMsg);
      }
   }


   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
      if (iv != null)
      {
         // ONE_TRACK has its own icon; ALL_TRACKS and OFF share the plain repeat icon and differ
         // only by primary versus secondary tint.
         switch (repeatMode)
         {
            case ONE_TRACK:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
               break;
            case OFF:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }


   /**
    * Set the playlist to not repeat, repeat single, or repeat all mode. If a repeat indicator View exists, set its look
    * to this mode.
    *
    * @param repeatMode   Which repeat mode to use.
    * @param toastMsg The Toast message to show, if not null or empty. If so, the caller should pass in the
    *                       localized string.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
   {
      // Get the player wherever it is, set the mode, and store it.

      if (audioService != null)
      {
         // The service is told through its setter, while the activity's list has its field set
         // directly.
         audioService.setRepeatMode(repeatMode);
      }

      if (currentPlaylist != null)
      {
         currentPlaylist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null)
         {
            // Stored under "REPEAT_MODE", the key getRepeatMode reads.
            edit.putString("REPEAT_MODE", repeatMode.name());
            edit.commit();
         }
      }
      if (toastMsg != null && toastMsg.length() > 0)
      {
         // Toast the message, if exists
         showToast(toastMsg);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Request 50 is the system write-settings screen opened from requestWriteSettingsPermission.
      // The result code is not used; canWriteSettings checks the permission itself after the
      // screen closes.
      switch (requestCode)
      {
         case 50:
            if (canWriteSettings())
            {
               // The pending ringtone request continues with the storage check only when both type
               // and row were stored.
               if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
               {
                  checkStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
               }
            }
            else
            {
               // Refused write access ends the request, so a later result cannot act on a stale
               // row.
               pendingRingtoneType = -1;
               pendingTrackIndex = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }


   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // The request codes are the ringtone choices 1, 2 and 3 that checkStoragePermissionThenSet
      // passes to requestPermissions; they are mapped here onto RingtoneManager types.
      switch (requestCode)
      {
         case 1:
            // An empty results array, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // Pending values are cleared after each result, including codes handed to the superclass, so
      // a stored request runs at most once.
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Show a simple dialog with a message; both buttons report to the same click listener.
    *
    * @param message  The message to show in the dialog.
    * @param positive OnClickListener that gets called when either button is pushed.
    * @param cancel   OnCancelListener that gets called if dialog is cancelled.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener positive,
                                  DialogInterface.OnCancelListener cancel)
   {
      // Message, positive button, negative button, cancel listener, then create and show.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positive).setNegativeButton(android.R.string.cancel, positive).setOnCancelListener(cancel).create().show();
   }


   private void setCurrentTime(String currentTime)
   {
      // The view is looked up on first use and cached.
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) this.findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(currentTime);
      }
   }


   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }


   @Override
   public void onClick(View view)
   {
      // Clicks without a view are ignored.
      if (view == null)
      {
         return;
      }
      final int id = view.getId();
      // Play hands the activity's list to the service before starting it, so the on-screen list is
      // what plays, from its current index, or 0 without a list.
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX",
                                       currentPlaylist != null? currentPlaylist.getCurrentIndex(): 0);
            // Player type 0 goes with each play request from this activity, the same value used in
            // onStart and in context menu group 11.
            intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev)
      {
         // When the service is playing this list, the service moves to the previous track itself;
         // otherwise only the highlighted row moves in the local list and the rows are redrawn.
         if (isPlayingCurrentPlaylist())
         {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (currentPlaylist != null)
         {
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next)
      {
         // Same split for next; the local list advances with the MANUAL reason.
         if (isPlayingCurrentPlaylist())
         {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (currentPlaylist != null)
         {
            currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         // Shuffle toggles between its two modes and shows a confirming toast.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat)
      {
         // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
         Playlist.RepeatMode repeatMode = getRepeatMode();
         switch (repeatMode)
         {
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


   @Override
   public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
   {
      // Positions outside the list build no menu at all.
      if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
      {
         AudioItem item = currentPlaylist.getItem(position);
         if (item != null)
         {
            contextMenu.setHeaderTitle(item.title);
            // The group id names the action and the item id carries the row position;
            // onContextItemSelected reads both back. Group 6 is track info.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry needs telephony, matching the check in setAsRingtone.
         if (ringtoneMenuEnabled && hasTelephony())
         {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled)
         {
            contextMenu
            .add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled)
         {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled)
         {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }


   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Cases that want the superclass to see the item as well set handled to false.
      boolean handled = true;
      switch (item.getItemId())
      {
         case R.id.stop:
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.share:
            // Share text is built in three steps: what the service is playing, else the selected
            // row, else the app name.
            String listeningTo = "";
            // First see if something is actually playing.
            if (audioService != null && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               // The service's text is used only when it is not the no_track placeholder; a remote
               // item's uri is appended after it.
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  listeningTo = getString(R.string.listening_to, title);
               }
               // And add the URI.
               AudioItem item_0 = audioService.getCurrentItem();
               if (item_0 != null && item_0.isRemote())
               {
                  if (listeningTo.length() > 0)
                  {
                     listeningTo += " ";
                  }
                  listeningTo += item_0.uri;
               }
            }
            else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
            {
               // Use the currently selected track instead.
               listeningTo = describeTrack(currentPlaylist.getCurrentItem());
            }
            // Falls back to naming the app, using the theme colour read in onCreate.
            if (listeningTo.length() == 0)
            {
               listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(sendIntent);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // The mode is applied here, and the item is also passed on to the superclass.
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.repeat_mode_off:
            // Repeat choices need a playlist; without one the item goes to the superclass.
            if (currentPlaylist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (currentPlaylist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
               handled = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (currentPlaylist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
               handled = false;
            }
            break;
         case R.id.refresh:
            // Refresh stores the scroll position first, then rebuilds the playlist through the
            // manager and starts the refresh animation.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         default:
            handled = false;
            break;
      }
      if (!handled)
      {
         return super.onOptionsItemSelected(item);
      }
      return true;
   }


   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The receivers registered in onStart use this local broadcast manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      int theToolbarTitle = R.string.Audio272817_activity_title;
      setToolbarTitle(theToolbarTitle);

      // The controls stub is replaced by the music_controls layout; with View.NO_ID the inflated
      // root keeps the id from its layout file.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // Buttons are looked up only if not cached yet; each control click goes to onClick.
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton ib = (ImageButton) findViewById(R.id.prev);
      if (ib != null)
      {
         ib.setOnClickListener(this);
      }
      ib = (ImageButton) findViewById(R.id.next);
      if (ib != null)
      {
         ib.setOnClickListener(this);
      }
      ib = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (ib != null)
      {
         ib.setOnClickListener(this);
      }
      ib = (ImageButton) findViewById(R.id.indicator_repeat);
      if (ib != null)
      {
         ib.setOnClickListener(this);
      }

      // The result is used without a null check, so the layout must contain R.id.recycler.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // use this setting to improve performance if you know that changes in content do not change the layout size of
      // the RecyclerView
      recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // The theme colour is read only once, on the first create.
      if (themeColor == -1)
      {
         themeColor = AppInfo.getThemeColor(this);
      }

      boolean needTrackInfo = false;
      // Restore state if there's a saved state.
      if (savedInstanceState != null)
      {
         // Keys match those written in onSaveInstanceState.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBad7Html = savedInstanceState.getString("LastBad7Html");
         pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A saved pending item means the progress dialog was showing; it also changes the stale
         // check below.
         needTrackInfo = pendingInfoItem != null;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            // Puts back the title text shown before recreation.
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null)
      {
         // -1 when the extra is absent.
         autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      }

      autoPlayPending = false;

      // While the manager is loading, no second load is started; its broadcast delivers the list.
      if (!Audio272817_PlaylistManager.isLoading(this))
      {
         // Playlists with expandable track types are built by the manager service; others are
         // built here from the resource arrays.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio272817_track_types,
                                                    R.array.Audio272817_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // Only check to see if we're "stale" when not restoring a track info dialog.
            long checkInterval =
               showingTrackInfo || needTrackInfo ? 0L : 86400000L;
            loadPlaylist(checkInterval);
         }
         else
         {
            // Builds the list synchronously from four parallel resource arrays, with the stored
            // shuffle and repeat modes, then shows it.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Audio272817/playlist_748147_341420_272817";
            expander = expander.fromResources(this, R.array.Audio272817_track_files, R.array.Audio272817_track_titles,
                                              R.array.Audio272817_track_descriptions, R.array.Audio272817_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = getClass().getName();
            currentPlaylist = expander.build();

            refreshPlaylistAdapter();
         }
      }
      else
      {
         // On a fresh start the expandable flag is computed here, since nothing was restored;
         // during recreation the saved values stand.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272817_track_types,
                                                       R.array.Audio272817_track_files);
            needRefreshAction = playlistExpandable;
         }
         // A running expansion gets the refresh animation now or, if the menu item is not ready,
         // when the menu is built.
         if (Audio272817_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         this.displayRotation = display.getRotation();
      }
      // White asks applyToolbarColors to take colours from the toolbar theme rather than from a
      // passed text colour.
      applyToolbarColors(Color.WHITE);
   }


   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch (id)
      {
         // Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog, and
         // both closing paths clear showingTrackInfo so the dialog is not brought back after
         // recreation.
         case 2:
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialogInterface, int i)
               {
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  showingTrackInfo = false;
               }
            })
            .create();
            break;
         // Dialog 3 is the indeterminate progress shown while info is fetched; onPrepareDialog
         // starts the fetch.
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  if (currentInfoTask != null)
                  {
                     // Cancelling the fetch also clears the pending item and removes the dialog,
                     // so the next showDialog(3) builds and prepares a fresh one.
                     currentInfoTask.cancel(true);
                     currentInfoTask = null;
                     pendingInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            dialog = progressDialog;
            break;
      }
      if (dialog != null)
      {
         return dialog;
      }
      // Ids other than 2 and 3 go to the superclass.
      return super.onCreateDialog(id);
   }


   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // With sharing disabled the item is dropped; otherwise it is pinned to the toolbar with a
      // share icon.
      if (!shareActionEnabled)
      {
         menu.removeItem(R.id.share);
      }
      else
      {
         MenuItem mi = menu.findItem(R.id.share);
         if (mi != null)
         {
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (mi != null)
            {
               mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               mi.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      // The refresh item stays only when needRefreshAction is set, and its reference is kept so
      // the animation methods can swap its action view.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         // A refresh animation requested before the menu existed starts now.
         if (startProgressWhenReady)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      // The three-argument superclass method is called, not the framework's one-argument version.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      // Reloads the content ad into the same layout as onCreate once the delayed load fires.
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy()
   {
      // A fetch still running is cancelled here, and the pending item is dropped so nothing
      // restarts it.
      if (currentInfoTask != null)
      {
         currentInfoTask.cancel(true);
         currentInfoTask = null;
      }
      pendingInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Scroll position, playback state and current index are stored each time the activity leaves
      // the foreground.
      savePlaylistState();
      resumingFromConfigChange = false;
   }


   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      // Fills the info dialog from the trackInfo fields each time it is shown; id 2 acts only
      // while showingTrackInfo is set.
      if (id == 2)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
               // A missing or empty title shows the track_has_no_title text.
               tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                          trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View headingView, lineView;
            TextView infoView;
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional field has a heading, a divider line and a text view; all three are
            // hidden when the value is empty and shown when it is not, because the same dialog
            // view is reused between tracks.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
            {
               // No artist
               if (headingView != null)
               {
                  headingView.setVisibility(View.GONE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }
               if (infoView != null)
               {
                  infoView.setVisibility(View.GONE);
               }
            }
            else
            {
               if (headingView != null)
               {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (infoView != null)
               {
                  infoView.setText(trackInfoArtist);
                  infoView.setVisibility(View.VISIBLE);
               }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
            {
               // No album
               if (headingView != null)
               {
                  headingView.setVisibility(View.GONE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }
               if (infoView != null)
               {
                  infoView.setVisibility(View.GONE);
               }
            }
            else
            {
               if (headingView != null)
               {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (infoView != null)
               {
                  infoView.setText(trackInfoAlbum);
                  infoView.setVisibility(View.VISIBLE);
               }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0)
            {
               // No year
               if (headingView != null)
               {
                  headingView.setVisibility(View.GONE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }
               if (infoView != null)
               {
                  infoView.setVisibility(View.GONE);
               }
            }
            else
            {
               if (headingView != null)
               {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (infoView != null)
               {
                  infoView.setText(trackInfoYear);
                  infoView.setVisibility(View.VISIBLE);
               }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
            {
               // No shoutcast
               if (headingView != null)
               {
                  headingView.setVisibility(View.GONE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }
               if (infoView != null)
               {
                  infoView.setVisibility(View.GONE);
               }
            }
            else
            {
               if (headingView != null)
               {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (infoView != null)
               {
                  infoView.setText(trackInfoShoutcast);
                  infoView.setVisibility(View.VISIBLE);
               }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
            {
               // No description
               if (headingView != null)
               {
                  headingView.setVisibility(View.GONE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.GONE);
               }
               if (infoView != null)
               {
                  infoView.setVisibility(View.GONE);
               }
            }
            else
            {
               if (headingView != null)
               {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (lineView != null)
               {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (infoView != null)
               {
                  infoView.setText(trackInfoDescription);
                  infoView.setVisibility(View.VISIBLE);
                  // Restore the saved scroll position.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // The scroll is posted so it runs after the new text is laid out; scrolling
                     // before layout would have no content to move through.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           // trackInfoScrollY was restored from the saved state or reset to 0 for
                           // newly fetched info.
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
         }
      }
      else if (id == 3)
      {
         // For the progress dialog...
         final AudioItem item = pendingInfoItem;
         // For dialog 3 the fetch starts here, so recreating the activity with a saved pending
         // item restarts it.
         if (item != null)
         {
            // Live streams fetch stream metadata; other tracks fetch file tags.
            if (item.type.isLiveStream())
            {
               // A stream whose last fetch came back empty skips the network and shows the empty
               // result at once.
               if (isNewBad7Html(item.uri))
               {
                  pendingInfoItem = item;
                  // Do this in the background.
                  StreamInfoTask2 siTask = new StreamInfoTask2(new StreamInfoTask2.ResultListener()
                  {
                     public void onResult(StreamMetadata info)
                     {
                        onTrackInfoLoaded(item, info);
                     }
                  });
                  currentInfoTask = siTask;
                  siTask.execute(item.uri);
               }
               else
               {
                  onTrackInfoLoaded(item, StreamMetadata.empty());
               }
            }
            else
            {
               // Do this in the background.
               pendingInfoItem = item;
               // The callback clears the task fields right away and posts the dialog change to the
               // handler, so the views are touched only on the UI thread.
               TrackInfoListener infoCallback = new TrackInfoListener()
               {
                  public void onTrackInfo(final TrackInfo info)
                  {
                     currentInfoTask = null;
                     pendingInfoItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              removeDialog(3);
                              // Tag values replace the row's title only when non-empty; without
                              // tag info album, artist and year become empty; the description
                              // always comes from the item.
                              trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ?
                                               info.title : item.title;
                              trackInfoAlbum = info != null ? info.album : "";
                              trackInfoArtist = info != null ? info.artist : "";
                              trackInfoYear = info != null ? info.year : "";
                              trackInfoShoutcast = "";
                              trackInfoDescription = item.description;
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              // Showing dialog 2 triggers onPrepareDialog, which copies these
                              // fields into the views.
                              showDialog(2);
                           }
                        });
                     }
                  }
               };

               // Assets are opened relative to the playlist folder: folder "music" with uri
               // "a.mp3" gives "music/a.mp3", and with no folder the uri is used as is.
               if (item.isAsset())
               {
                  AssetInfoTask piTask = new AssetInfoTask(infoCallback);
                  currentInfoTask = piTask;
                  try
                  {
                     String fileName = item.uri;
                     String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                     if (audioFolder != null && !"".equals(audioFolder))
                     {
                        fileName = audioFolder + "/" + fileName;
                     }
                     AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                     piTask.execute(afd);
                  }
                  catch (IOException e)
                  {
                     // A missing asset ends the fetch, clears the task fields and replaces the
                     // progress dialog with an error toast.
                     e.printStackTrace();
                     currentInfoTask = null;
                     pendingInfoItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              removeDialog(3);
                              Toast.makeText(Audio272817.this,
                                             getString(R.string.error_reading_track_info_file_not_found,
                                                       item.title), Toast.LENGTH_LONG).show();
                           }
                        });
                     }
                  }
               }
               else
               {
                  // Other tracks are read from their uri by a stream task with the same callback.
                  StreamInfoTask piTask = new StreamInfoTask(infoCallback);
                  currentInfoTask = piTask;
                  piTask.execute(item.uri);
               }
            }
         }
         else
         {
            // Without a pending item there is nothing to look up, so the progress dialog is
            // removed with a message.
            if (handler != null)
            {
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeDialog(3);
                     Toast.makeText(Audio272817.this, getString(R.string.no_track_name_so_no_track_info),
                                    Toast.LENGTH_LONG).show();
                  }
               });
            }
         }
      }
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // Only expandable playlists are reloaded; the manager's saved status picks between
      // rebuilding from resources and loading the saved file with a one-day max age.
      if (playlistExpandable)
      {
         // See if we should force a playlist expansion or reload.
         AdManager.refresh();
         PlaylistStatus status = Audio272817_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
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
      // Marks that the activity is being recreated for a configuration change; onPause clears it.
      resumingFromConfigChange = true;
      return super.onRetainCustomNonConfigurationInstance();
   }


   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // A running fetch is saved so onCreate can restart it.
      if (pendingInfoItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingInfoItem);
      }
      outState.putString("LastBad7Html", lastBad7Html);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The live scroll offset is read from the dialog before saving, so the restored dialog opens
      // at the same place.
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
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // Know which mode to play the stream in.
      streamMode = PodcastPreferences.getPlayerType(this);

      // Bind to the service
      if (!serviceBound && !serviceStartRequested)
      {
         // The flag is set before binding so a second onStart or a playTrack does not bind again
         // before onServiceConnected runs.
         serviceStartRequested = true;
         Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
         // travel with the binding intent.
         this.bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when its field is null; onStop unregisters it and nulls
      // the field, keeping registrations paired with start and stop.
      if (audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter(
               "com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      // Results from the ringtone service started by setAsRingtone arrive here.
      if (setRingtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter(
               "com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      // The playlist manager reports loading, saving, expansion and errors;
      // PlaylistManagerReceiver acts on them.
      if (playlistManagerReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter(
               "com.mivorio.dev341420.app748147.Audio272817.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction(
               "com.mivorio.dev341420.app748147.Audio272817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction(
               "com.mivorio.dev341420.app748147.Audio272817.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev341420.app748147.Audio272817.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      // The UI is redrawn from whatever service state is already known; a fresh binding redraws
      // again in onServiceConnected.
      refreshPlaybackUi();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Save the playlist unless the playlist manager is already saving it.
      boolean expanding = playlistExpandable && !Audio272817_PlaylistManager.isSaving(this);
      // Expandable lists are handed to the manager for saving unless it is already saving.
      if (expanding)
      {
         savePlaylist();
      }

      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }

      // Unbind from the service
      if (serviceBound || serviceStartRequested)
      {
         // Unbinding also covers a binding still pending, since serviceStartRequested counts as
         // well.
         unbindService(playServiceConnection);
         serviceBound = false;
         serviceStartRequested = false;
      }

      if (blinkTimer != null)
      {
         // The blink timer stops with the activity; onServiceConnected restarts it for a paused
         // track.
         blinkTimer.stop();
      }

      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }


      // The title and seek bar views are dropped so they are looked up again after restart;
      // progressUpdater stops rescheduling while seekBar is null.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }


   @Override
   protected void onToolbarSwatchReady(int color, int titleTextColor)
   {
      // White means no colour for the controls background, which is then left unchanged.
      if (color != Color.WHITE)
      {
         toolbarColor = color;
         LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
         if (ll != null)
         {
            ll.setBackgroundColor(toolbarColor);
         }
      }
      // Apply the text color regardless, so a theme change can switch between light and dark controls.
      applyToolbarColors(titleTextColor);
   }

   private void applyToolbarColors(int titleTextColor)
   {
      // Set the primary item color to the text color specified by the toolbar style
      if (Color.WHITE == titleTextColor)
      {
         // For white text the primary colour comes from the toolbar_theme style, when the theme
         // defines one.
         int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (styleId != 0)
         {
            primaryIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
         }
      }
      else
      {
         primaryIconColor = titleTextColor;
      }
      // Secondary starts equal to primary and is replaced when the theme provides a toolbar style.
      secondaryIconColor = primaryIconColor;

      int toolbarAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarAttr != 0)
      {
         int styleId = toolbarAttr;
         secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), primaryIconColor);
      }

      // Play, pause, previous, next and the title and time texts use the primary colour; shuffle
      // and repeat use the secondary one until their indicator methods retint them.
      ImageView iv = (ImageView) findViewById(R.id.play);
      if (iv != null)
      {
         iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView) findViewById(R.id.pause);
      if (iv != null)
      {
         iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
      }
      TextView tv = (TextView) findViewById(R.id.track_title);
      if (tv != null)
      {
         tv.setTextColor(primaryIconColor);
      }
      tv = (TextView) findViewById(R.id.time_current);
      if (tv != null)
      {
         tv.setTextColor(primaryIconColor);
      }
      iv = (ImageView) findViewById(R.id.prev);
      if (iv != null)
      {
         iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView) findViewById(R.id.next);
      if (iv != null)
      {
         iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView) findViewById(R.id.indicator_shuffle);
      if (iv != null)
      {
         iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView) findViewById(R.id.indicator_repeat);
      if (iv != null)
      {
         iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
      }
      tv = (TextView) findViewById(R.id.time_total);
      if (tv != null)
      {
         tv.setTextColor(primaryIconColor);
      }
   }


   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      // Item ids are the row positions set in onCreateItemContextMenu; -1 goes to the superclass.
      int itemId = menuItem.getItemId();
      if (itemId == -1)
      {
         return super.onContextItemSelected(menuItem);
      }
      // Menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11-19 playback and cache actions.
      switch (menuItem.getGroupId())
      {
         // Groups 1 to 3 follow a two-step permission chain: write settings first, through the
         // system screen and onActivityResult when needed, then storage through
         // checkStoragePermissionThenSet, which ends in setAsRingtone.
         case 1:
            if (ringtoneMenuEnabled)
            {
               if (canWriteSettings())
               {
                  checkStoragePermissionThenSet(1, itemId);
               }
               else
               {
                  requestWriteSettingsPermission(1, itemId);
               }
               // true is returned as soon as the request is started, even while a permission
               // answer is still outstanding.
               return true;
            }
            break;
         case 2:
            if (notificationMenuEnabled)
            {
               if (canWriteSettings())
               {
                  checkStoragePermissionThenSet(2, itemId);
               }
               else
               {
                  requestWriteSettingsPermission(2, itemId);
               }
               return true;
            }
            break;
         case 3:
            if (alarmMenuEnabled)
            {
               if (canWriteSettings())
               {
                  checkStoragePermissionThenSet(3, itemId);
               }
               else
               {
                  requestWriteSettingsPermission(3, itemId);
               }
               return true;
            }
            break;
         case 4:
            if (shareMenuEnabled)
            {
               Intent sendIntent = null;
               if (currentPlaylist != null)
               {
                  // The share text is built from the chosen row, with the app name as fallback.
                  AudioItem item = currentPlaylist.getItem(itemId);
                  if (item != null)
                  {
                     String listeningTo = describeTrack(item);
                     if (listeningTo.length() == 0)
                     {
                        listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                     }
                     sendIntent = new Intent();
                     sendIntent.setAction(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
               // Error cases shown by toast fall through to the break, and the method still
               // returns true.
               if (sendIntent != null)
               {
                  startActivity(sendIntent);
                  return true;
               }
            }
            break;
         case 6:
            // Info shown in a dialog box.
            if (currentPlaylist != null)
            {
               AudioItem item = currentPlaylist.getItem(itemId);
               if (item != null)
               {
                  // Showing dialog 3 makes onPrepareDialog start the fetch for this item.
                  pendingInfoItem = item;
                  showDialog(3);
               }
            }
            break;

         case 14:
         case 15:
            // Groups 14 and 15 both play the chosen row.
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

         case 16:
            // Pause (16) and stop (17) act only on the row that is current in the list the service
            // is playing; other rows fall through to return true with no effect.
            if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist())
                  && currentPlaylist.isCurrentIndex(itemId))
            {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
               return true;
            }
            break;
         case 17:
            if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist())
                  && currentPlaylist.isCurrentIndex(itemId))
            {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
               return true;
            }
            break;
         case 18:
            if (audioService != null && currentPlaylist != null)
            {
               boolean reset = false;
               // Rewinding the playing row seeks the service to 0 and also resets its cached
               // progress; any other row only has its cached progress reset, which needs the bound
               // cache service.
               if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
               {
                  // Rewind the playing track and clear its saved position.
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (cacheService != null)
                  {
                     cacheService.setProgress2(currentPlaylist.getUri(itemId), 0);
                  }
                  reset = true;
               }
               else if (cacheService != null)
               {
                  cacheService.setProgress2(currentPlaylist.getUri(itemId), 0);
                  reset = true;
               }
               if (reset)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 12:
            if (currentPlaylist != null)
            {
               AudioItem item = currentPlaylist.getItem(itemId);
               // Downloads apply to cacheable items that are not live streams; without a bound
               // cache service the request is sent as an intent with autoplay off.
               if (item != null && item.isCacheable() && !item.type.isLiveStream())
               {
                  if (cacheService != null)
                  {
                     cacheService.downloadFile(item.uri);
                  }
                  else
                  {
                     // Start the service for this requested file
                     Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item.uri);
                     intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
                     startService(intent);
                  }
                  return true;
               }
            }
            break;

         case 11:
            if (currentPlaylist != null)
            {
               AudioItem item = currentPlaylist.getItem(itemId);
               if (item != null && item.isCacheable() && !item.type.isLiveStream())
               {
                  // Each PendingIntent gets its own request code from IdGenerator, since the
                  // system treats PendingIntents with equal request codes and matching intents as
                  // the same one, ignoring extras.
                  int requestCode = IdGenerator.nextId();
                  Playlist playlist = currentPlaylist;
                  String fileName = item.title;

                  // Intent that starts playback once the download has finished.
                  Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY",
                                                 null, this, AudioService.class);
                  // The play intent carries the row, player type, playlist id, the manager's
                  // action prefix and the title, so the service can find the list and track after
                  // the download completes.
                  intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", itemId);
                  intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
                  if (playlist != null)
                  {
                     intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", playlist.id);
                  }
                  intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX",
                                             Audio272817_PlaylistManager.getActionPrefix());
                  if (fileName != null && !fileName.isEmpty())
                  {
                     intent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", fileName);
                  }
                  // Lets the player reload the playlist if it is not in memory.
                  Intent loadIntent = Audio272817_PlaylistManager.createLoadIntent(this, "Audio272817_playlist.json");
                  // The nested PendingIntent lets the service reload the saved playlist file if
                  // its list is gone from memory.
                  intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT",
                                             PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                  PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                  if (pendingIntent != null)
                  {
                     if (cacheService != null)
                     {
                        // A bound cache service queues the download with the play intent;
                        // otherwise the same PendingIntent goes inside the DOWNLOAD request with
                        // autoplay on.
                        cacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                     }
                     else
                     {
                        Intent cacheIntent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null , this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(cacheIntent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                     return true;
                  }
                  // A null PendingIntent means the play request could not be created, reported by
                  // toast.
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }
            }
            break;

         case 19:
            if (currentPlaylist != null)
            {
               AudioItem item = currentPlaylist.getItem(itemId);
               if (item != null)
               {
                  // The cached file is deleted through the bound service when present, else
                  // through a DELETE intent.
                  if (cacheService != null)
                  {
                     cacheService.deleteCache(item.uri);
                  }
                  else
                  {
                     Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", item.uri);
                     startService(intent);
                  }
                  return true;
               }
            }
            break;
         case 13:
            // Cancelling needs the bound cache service; without it the method still returns true.
            if (currentPlaylist != null && cacheService != null)
            {
               AudioItem item = currentPlaylist.getItem(itemId);
               if (item != null)
               {
                  cacheService.cancelDownload(item.uri);
                  return true;
               }
            }
            break;
         default:
            // Unknown groups go to the superclass.
            return super.onContextItemSelected(menuItem);
      }

      // Each group handled above reaches this return, including those that did nothing.
      return true;
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio272817_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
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
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Parent class names come from a string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }


   @Override
   protected void onUserLeaveHint()
   {
   }

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Ignore broadcasts that aren't about the playlist shown here.
         if (!isPlayingCurrentPlaylist())
         {
            // Broadcasts are dropped unless the service is playing the list shown here, so
            // progress from another list does not move this screen's controls.
            return;
         }

         if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
            intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
            // valueOf throws on an unknown or null state name.
            switch (AudioService.PlaybackState.valueOf(stateName))
            {
               case Playing:
                  // Playing redraws everything, which also starts the per-second progress updates.
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               case Stopped:
                  // Stopped resets seek bar and time; the title is cleared unless it already shows
                  // the no_track text.
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  // Paused blinks the time until playback resumes or stops.
                  startBlinking();
                  break;
               case Preparing:
                  // Preparing shows the incoming track's text with a zeroed seek bar and time, and
                  // pause stays visible.
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               default:
                  break;
            }

            // Rows are redrawn after each state change so their marks follow the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action))
         {
            int position;
            // Position updates need the seek bar; it is null between onStop and the next
            // refreshPlaybackUi.
            if (seekBar != null)
            {
               position = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         }
         else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String txt = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no_track placeholder; non-empty text is blanked while the
            // service is stopped, unless the title already shows the placeholder.
            if (txt != null && txt.length() != 0)
            {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  txt = "";
               }
            }
            else
            {
               txt = getString(R.string.no_track);
            }
            setTrackTitle(txt);
         }
         else if ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action))
         {
            // Nothing to do right now.
         }
         else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action))
         {
            String errText = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
            // Error text replaces the title when present.
            if (errText != null)
            {
               setTrackTitle(errText);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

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

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         boolean isPlaying;
         Playlist.RepeatMode repeatMode;
         Playlist.ShuffleMode shuffleMode;
         Playlist theList;
         if ("com.mivorio.dev341420.app748147.Audio272817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before currentPlaylist is replaced, since it compares against the old list;
            // it is also true when the service has no list.
            isPlaying = audioService != null && (audioService.getPlaylist() == null
                                      || audioService.getPlaylist().isSameAs(currentPlaylist));

            // The stored modes override whatever the loaded list carried.
            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();
            theList = Audio272817_PlaylistManager.getCurrentPlaylist();
            if (theList != null)
            {
               currentPlaylist = theList;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;
               // attachPlaylist runs before savePlaylist publishes the list to the manager, so the
               // saved copy already carries the service's current index.
               attachPlaylist(currentPlaylist);
               refreshPlaylistAdapter();
               updateIndicators();
               savePlaylist();
               // The service gets the new list when it had none or was playing the equivalent old
               // one.
               if (isPlaying)
               {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startPosition = 0;
               }

               refreshPlaybackUi();
               if (audioService != null && isPlayingCurrentPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
               }
            }
         }
         else if ("com.mivorio.dev341420.app748147.Audio272817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // A list that could not be loaded is rebuilt from resources.
            expandPlaylist();
         }
         else if ("com.mivorio.dev341420.app748147.Audio272817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same as the loaded case but without saving, since expandPlaylist asks the manager to
            // save after expanding.
            isPlaying = audioService != null && (audioService.getPlaylist() == null
                                      || audioService.getPlaylist().isSameAs(currentPlaylist));

            repeatMode = getRepeatMode();
            shuffleMode = getShuffleMode();
            theList = Audio272817_PlaylistManager.getCurrentPlaylist();
            if (theList != null)
            {
               currentPlaylist = theList;
               currentPlaylist.repeatMode = repeatMode;
               currentPlaylist.shuffleMode = shuffleMode;
               attachPlaylist(currentPlaylist);
               refreshPlaylistAdapter();
               updateIndicators();
               if (isPlaying)
               {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startPosition = 0;
               }
            }
            // Ends the animation started by expandPlaylist whether or not a list came back.
            stopRefreshAnimation();
         }
         else if ("com.mivorio.dev341420.app748147.Audio272817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Nothing to do.
         }

         else if ("com.mivorio.dev341420.app748147.Audio272817.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // Only an expansion error stops the refresh animation; load and save errors are
            // ignored here.
            String stat = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
            if (stat != null)
            {
               // valueOf throws on an unknown status name.
               PlaylistStatus plStatus = PlaylistStatus.valueOf(stat);
               switch (plStatus)
               {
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

      /**
       * Hands the playlist to the player. If the player already holds a matching playlist, the new list takes over the
       * player's current track and playback state first.
       *
       * @param newList The playlist to attach.
       */
      private void attachPlaylist(Playlist newList)
      {
         // A null service or list leaves everything unchanged.
         if (audioService != null && newList != null)
         {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null)
            {
               Playlist.checkState();
               // When the service already holds exactly the activity's current list, the index
               // repair is skipped and only the playback state is copied.
               if (!oldList.isIdenticalTo(currentPlaylist))
               {
                  // A service list that describes a different playlist is left in place and the
                  // new list is not attached.
                  if (!oldList.isSameAs(newList))
                  {
                     return;
                  }
                  int trackIndex = oldList.getCurrentIndex();
                  // The old index is trusted only if its item still matches the service's current
                  // item; otherwise the item is searched for in the new list, first as an item,
                  // then by uri. Example: the service plays uri X, found at row 5 of the new list,
                  // so the new list's current index becomes 5.
                  if (trackIndex == -1 || !AudioItem.areSame(oldList.getItem(trackIndex), audioService.getCurrentItem()))
                  {
                     AudioItem item = audioService.getCurrentItem();
                     if (item != null)
                     {
                        trackIndex = newList.indexOf(item);
                        if (trackIndex == -1)
                        {
                           trackIndex = newList.indexOfUri(item.uri);
                        }
                     }
                     else
                     {
                        trackIndex = -1;
                     }
                  }
                  // Make sure the new list knows this.
                  if (newList.isValidIndex(trackIndex))
                  {
                     newList.setCurrentIndex(trackIndex);
                  }
               }
               // The new list takes over the service's playback state before being handed to it.
               newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
         }
      }
   }

   private void showToast(String message)
   {
      // Null or empty messages show nothing.
      if (message != null && message.length() > 0)
      {
         // Reuse a single toast so repeated messages replace each other.
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Ask the SetRingtoneService to set a track as ringtone, notification sound or alarm sound.
    *
    * @param trackIndex The row that was requested to be set.
    * @param ringtone   The type of the ringtone to set, as defined by the RingtoneManager.
    */
   private void setAsRingtone(int trackIndex, int ringtone)
   {
      // Checks run in order and each failure ends with a toast naming the ringtone type: external
      // storage mounted, a playlist, a valid row, not a live stream and, for a ringtone,
      // telephony.
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtone)),
                        Toast.LENGTH_LONG).show();
         return;
      }

      if (currentPlaylist == null)
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem item = currentPlaylist.isValidIndex(trackIndex)?
                       currentPlaylist.getItem(trackIndex) : null;
      if (item == null)
      {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      if (item.type.isLiveStream())
      {
         Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                  getRingtoneTypeName(ringtone)),
                        Toast.LENGTH_LONG).show();
         return;
      }
      else if (!hasTelephony() && ringtone == RingtoneManager.TYPE_RINGTONE)
      {
         Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
         return;
      }
      // The item, playlist folder and RingtoneManager type go to SetRingtoneService; its results
      // come back through SetRingtoneReceiver.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
      intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", ringtone);
      startService(intent);
   }


   private void setTotalTime(String totalTime)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) this.findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(totalTime);
      }
   }


   /**
    * Selects the track and asks the audio service to play it, binding to the service if needed.
    *
    * @param trackIndex The index of the track to play.
    */
   private void playTrack(int trackIndex)
   {
      if (currentPlaylist != null)
      {
         // The list's index is set before anything else, so the row is selected even when no
         // service is bound.
         currentPlaylist.setCurrentIndex(trackIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The item comes from the adapter at the same index; without it or without the service
      // nothing is started.
      AudioItem item = adapter == null? null: adapter.getItem(trackIndex);
      if (item != null && audioService != null)
      {
         audioService.setPlaylist(currentPlaylist);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", trackIndex);
         startService(intent);
         trackTitleView = null; // Clear the title view in case we're changing tracks
         // If the activity is not bound yet, it binds with the same play intent and returns;
         // onServiceConnected then redraws the UI.
         if (!serviceBound)
         {
            serviceStartRequested = true;
            this.bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackUi();
      }
   }


   private TextView trackTitleView;


   private void setTrackTitle(String trackTitle)
   {
      // statusText keeps the text for saving and for comparisons with the no_track placeholder.
      statusText = trackTitle;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView) this.findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(trackTitle);
      }
   }

   private static String getEventName()
   {
      // Returns "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   private String getRingtoneTypeName(int ringtoneType)
   {
      int typeId;
      // Only the three RingtoneManager types are accepted; any other value throws
      // IllegalArgumentException.
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_ALARM:
            typeId = R.string.alarm_sound;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_RINGTONE:
            typeId = R.string.ringtone;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(typeId);
   }

   private boolean canWriteSettings()
   {
      // From API 23 writing system settings needs the special grant checked by
      // Settings.System.canWrite; earlier versions report true.
      if (Build.VERSION.SDK_INT >= 23)
      {
         return Settings.System.canWrite(this);
      }
      else
      {
         return true;
      }
   }

   private boolean hasTelephony()
   {
      // Assume telephony if the service can't be found.
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A device reporting PHONE_TYPE_NONE has no telephony; a missing manager counts as having
      // it.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void refreshPlaylistAdapter()
   {
      if (recyclerView == null)
      {
         return;
      }
      // The adapter is created once; later calls only swap in the current list.
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                                                     R.layout.audio_list_row_audio272817));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(currentPlaylist);
         }
      }
      // getPreferences(0) is the activity's own store, separate from the named file in getPrefs;
      // savePlaylistState writes listIndex here.
      SharedPreferences prefs = this.getPreferences(0);
      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      // Same auto-play rule as onServiceConnected, for when the list arrives after the service.
      if (currentPlaylist != null && audioService != null)
      {
         if (autoPlayTrackIndex >= 0)
         {
            Playlist managerList = audioService.getPlaylist();
            boolean sameList = currentPlaylist.isSameAs(managerList);
            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
            {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
         }
         else if (autoPlayPending)
         {
            Playlist managerList = audioService.getPlaylist();
            boolean sameList = currentPlaylist.isSameAs(managerList);
            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
            {
               playTrack(0);
            }
            autoPlayPending = false;
         }
      }
   }

   private void expandPlaylist()
   {
      // The manager receives the expander settings through its static setter and the resource ids
      // through extras.
      Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272817.PlaylistManager.action.EXPAND",
                                  null , this.getApplicationContext(), Audio272817_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Audio272817/playlist_748147_341420_272817";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      // Hand the expander settings to the playlist manager.
      Audio272817_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272817_track_files);
      intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272817_track_titles);
      intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                 R.array.Audio272817_track_descriptions);
      intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                 R.array.Audio272817_track_types);
      intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
                                 "Audio272817_playlist.json");
      // Saving after expanding lets a later start load the file instead of rebuilding.
      intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                 true);

      startService(intent);
      // The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
      startRefreshAnimation();
   }

   /**
    * Brings the cache states of the playlist's items in line with the cached files and the player's state.
    */
   final class TrackCacheTask extends AsyncTask<Object, Void, Boolean>
   {
      /**
       * Must be set before execute; the task reads the activity's fields from a background thread.
       */
      Audio272817 owner;

      @Override
      protected final Boolean doInBackground(Object... params)
      {
         boolean anyChanges = false;
         // Needs both a playlist and a bound cache service; otherwise it reports no changes.
         if (owner.currentPlaylist != null && owner.cacheService != null)
         {
            // With offline caching off, each cached mark counts as stale and each downloaded row
            // goes back to NONE.
            boolean cacheEnabled = CachePrefs.isOfflineEnabled();
            boolean clearOldAudio = CachePrefs.isRetryEnabled();
            if (owner.audioService != null)
            {
               boolean isPlayingList = owner.currentPlaylist.isSameAs(owner.audioService.getPlaylist());
               // When the service plays another list, an empty item stands in so no row matches.
               AudioItem currentTrack = isPlayingList ?
                                          owner.audioService.getCurrentItem() : AudioItem.empty();
               int cnt = owner.currentPlaylist.size();
               // The loop stops early once the task is cancelled.
               for (int i = 0; i < cnt && !isCancelled(); i++)
               {
                  AudioItem item = owner.currentPlaylist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     boolean isCurrentTrack = item.matches(currentTrack);
                     if (owner.cacheService.hasItem(uri))
                     {
                        CacheItem cacheItem = owner.cacheService.getItem(uri);
                        // A row marked cached loses the mark if caching is off or its file is
                        // gone.
                        if (cacheItem.cached)
                        {
                           if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName)))
                           {
                              owner.cacheService.setItemFlag(uri, false);
                              anyChanges = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // A downloaded row whose file exists becomes cached; otherwise its
                           // state goes back to NONE.
                           if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
                           {
                              owner.cacheService.setItemFlag(uri, true);
                           }
                           else
                           {
                              // The file was erased after it was downloaded.
                              owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           anyChanges = true;
                        }
                        CacheItem.CacheState difCacheState = cacheItem.state;
                        // Queued items are downloaded when CachePrefs.isRetryEnabled is on,
                        // held here in clearOldAudio. Playing or streaming marks on any row other
                        // than the current track become STOPPED.
                        if (clearOldAudio && difCacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isCacheable() && !item.type.isLiveStream())
                           {
                              owner.cacheService.downloadFile(item.uri);
                           }
                        }
                        else if ((difCacheState == CacheItem.CacheState.PLAYING || difCacheState == CacheItem.CacheState.STREAMING)
                              && (!isPlayingList || !isCurrentTrack))
                        {
                           owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           anyChanges = true;
                        }
                     }
                     // Mirror the player's state on the current track.
                     if (isPlayingList && isCurrentTrack)
                     {
                        CacheItem.CacheState state;
                        // Playing maps to STREAMING or PLAYING and paused to PAUSED; any other
                        // state leaves the row as it is and moves on to the next one.
                        if (owner.audioService.isPlaying())
                        {
                           if (owner.audioService.isStreaming())
                           {
                              state = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              state = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else
                        {
                           if (!owner.audioService.isPaused())
                           {
                              continue;
                           }
                           state = CacheItem.CacheState.PAUSED;
                        }
                        owner.cacheService.setItemStatus(uri, state);
                        anyChanges = true;
                     }
                  }
               }
            }
            else
            {
               // Without a service only the cached marks and downloaded states are checked.
               int cnt = owner.currentPlaylist.size();
               for (int i = 0; i < cnt && !isCancelled(); i++)
               {
                  AudioItem item = owner.currentPlaylist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     if (owner.cacheService.hasItem(uri))
                     {
                        CacheItem cacheItem = owner.cacheService.getItem(uri);
                        if (cacheItem.cached)
                        {
                           if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
                           {
                              continue;
                           }
                           owner.cacheService.setItemFlag(uri, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }
                           if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
                           {
                              owner.cacheService.setItemFlag(uri, true);
                           }
                           else
                           {
                              // The file was erased after it was downloaded.
                              owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        anyChanges = true;
                     }
                  }
               }
            }
         }
         // Boxed for the AsyncTask result type.
         return new Boolean(anyChanges);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Boolean success)
      {
         // Rows are redrawn only when the pass changed something and was not cancelled.
         if (!isCancelled() && success && owner.recyclerView != null)
         {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private void loadPlaylist(long maxAgeMilliseconds)
   {
      // The manager is asked to load the saved file with the max age passed as an extra; it
      // answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand from
      // resources.
      Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272817.PlaylistManager.action.LOAD",
                                  null , this, Audio272817_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
                                 "Audio272817_playlist.json");
      intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                 maxAgeMilliseconds);
      startService(intent);
   }

   private SharedPreferences getPrefs()
   {
      // Shuffle and repeat modes live in this named private file.
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", MODE_PRIVATE);
      return prefs;
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         // Unknown stored text makes valueOf throw.
         repeatMode = Playlist.RepeatMode.valueOf(
               prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (repeatMode == null)
      {
         if (currentPlaylist != null)
         {
            repeatMode = currentPlaylist.repeatMode;
         }
         else if (audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   private void savePlaylistState()
   {
      if (layoutManager != null)
      {
         // The first fully visible row is saved; NO_POSITION, as with an empty list, is saved as
         // 0.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION)
         {
            listIndex = 0;
         }
         SharedPreferences prefs = this.getPreferences(0);
         if (prefs != null)
         {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
               edit.putInt("listIndex", listIndex);
               if (currentPlaylist != null)
               {
                  // The playback state name and current index are written together with the scroll
                  // position.
                  edit.putString("playerState", currentPlaylist.playbackState.name());
                  edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
               }
               edit.commit();
            }
         }
      }
   }

   private void savePlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272817.PlaylistManager.action.SAVE",
                                  null , this, Audio272817_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
                                 "Audio272817_playlist.json");
      // The list is handed over through the manager's static setter before the SAVE request is
      // sent.
      Audio272817_PlaylistManager.setCurrentPlaylist(currentPlaylist);
      startService(intent);
   }


   private boolean isPlayingCurrentPlaylist()
   {
      // False when either side is missing; isSameAs compares the lists rather than requiring the
      // same instance.
      return (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()));
   }

   private void updatePlayPauseButtons(boolean playing)
   {
      // Only show the playing state if the service is playing the playlist shown here.
      final boolean play = playing && isPlayingCurrentPlaylist();
      // Exactly one of play and pause is visible: pause while this list is playing, play
      // otherwise.
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (play)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (play)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private boolean cachedFileExists(String fileName)
   {
      // Null or empty names and a missing cache service all count as no file.
      return cacheService != null && fileName != null && fileName.length() > 0
             && new File(cacheService.getPath(fileName)).exists();
   }

   private boolean isNewBad7Html(String x)
   {
      // A null uri returns false, so no stream fetch is started.
      return x != null && !x.equals(lastBad7Html);
   }

   private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata)
   {
      String headings;
      // The empty metadata is compared by reference, so only the instance returned by empty()
      // counts as no metadata.
      if (metadata != null && metadata != StreamMetadata.empty())
      {
         String line = System.getProperty("line.separator");
         // Example: item title "Radio" with song "Tune" gives "Radio", two line separators, then
         // "Tune"; an empty song title leaves just "Radio".
         trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                          item.title + line + line + metadata.getSongTitle() : item.title;
         // Status 0 reads as offline and any other value as online, followed by listener counts
         // and bitrate, one per line.
         headings = getString(
               metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
               + line
               + getString(R.string.metadata_current_listeners,
                           Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
               + line
               + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
               + line
               + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
               + line
               + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
      }
      else
      {
         trackInfoTitle = item.title;
         headings = "";
      }
      trackInfoShoutcast = headings;
      // Stream info has no tags, so these fields are emptied and the dialog hides them.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   private void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata)
   {
      // Cleared on the calling thread, so a state save before the posted runnable runs does not
      // restart the fetch.
      currentInfoTask = null;
      pendingInfoItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);
               setStreamTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2); // Show will call Prepare to actually set up the fields.
               // The empty result is remembered by uri so the next request for this stream skips
               // the network.
               if (metadata == StreamMetadata.empty())
                  lastBad7Html = item.uri;
            }
         });
      }
   }

   @Override
   public final void onItemClick(int trackIndex)
   {
      // Negative indexes from the adapter are ignored.
      if (trackIndex < 0)
      {
         return;
      }

      playTrack(trackIndex);

      getEventName();
      getActivityTitleForAnalytics();
   }

   private void startBlinking()
   {
      if (blinkTimer != null)
      {
         blinkTimer.start();
      }
   }

   private void stopBlinking()
   {
      // Stops the timer and shows the time again so it is not left hidden mid-blink; without the
      // view nothing happens.
      if (blinkTimer != null && currentTimeView != null)
      {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void resetProgress()
   {
      if (seekBar == null)
      {
         // The seek bar is looked up again if onStop dropped it.
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * Updates the seek bar and current time once per second while playing.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         // Runs each 1000 ms while the service plays; a -1 position shows 0:00.
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying())
               {
                  // Rescheduling ends once playback stops or the seek bar has been dropped.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };


   private void refreshPlaybackUi()
   {
      // The seek bar is looked up on each call, undoing the null set in onStop.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         // Controls are live only when the service is playing this list.
         if (audioService != null && isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());
               // The title is taken from the service when nothing is shown yet or only the
               // placeholder is.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1)
               {
                  setTotalTime(TimeFormatter.format(duration));
               }
               else
               {
                  setTotalTime("0:00");
               }
               // While playing, the per-second updater is scheduled to keep bar and time moving.
               if (audioService.isPlaying())
               {
                  // Post an update action
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            // A listener is installed on each refresh; only user drags seek, and only while this
            // list is playing, while the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar bar, int progressValue, boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingCurrentPlaylist())
                     {
                        audioService.seekTo(progressValue);
                     }
                     setCurrentTime(TimeFormatter.format(progressValue));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar bar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar bar)
               {
               }

            });
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            // Otherwise each control is reset to its idle look and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private void startRefreshAnimation()
   {
      boolean refreshFailed;
      // Without the menu item the request is recorded in startProgressWhenReady for
      // onCreateOptionsMenu.
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
         refreshFailed = false;
      }
      else
      {
         // Start it once the menu item exists.
         refreshFailed = true;
      }
      startProgressWhenReady = refreshFailed;
   }
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         // Clearing the action view restores the plain refresh icon, and the pending flag is
         // cleared too.
         MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }
      startProgressWhenReady = false;
   }

   private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
   {
      // Stored so onActivityResult can resume the request after the settings screen.
      pendingRingtoneType = ringtoneType;
      pendingTrackIndex = trackIndex;
      showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings screen for this app's package with request code
                        // 50.
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
                        startActivityForResult(intent, 50);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // A negative choice or a cancel drops the request.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   private void checkStoragePermissionThenSet(int ringtoneType, final int trackIndex)
   {
      pendingRingtoneType = ringtoneType;
      pendingTrackIndex = trackIndex;
      // The ringtone type doubles as the permission request code, which onRequestPermissionsResult
      // maps back.
      if (ContextCompat
            .checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED)
      {
         // When the system suggests a rationale, the confirm dialog explains first and
         // requestPermissions runs only after OK.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                 android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Explain to the user why we need to write to storage
            showConfirmDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener()
                              {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                    switch (which)
                                    {
                                       case DialogInterface.BUTTON_POSITIVE:
                                          ActivityCompat.requestPermissions(Audio272817.this,
                                                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                            pendingRingtoneType);
                                          break;
                                       case DialogInterface.BUTTON_NEGATIVE:
                                       default:
                                          pendingRingtoneType = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                    }
                                 }
                              },
                              new DialogInterface.OnCancelListener()
                              {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                 }
                              });
         }
         else
         {
            // Request the permission. The result will be received in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this,
                                              new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              ringtoneType);
         }
      }
      else
      {
         // With storage granted the ringtone is set at once and the pending values are cleared.
         switch (ringtoneType)
         {
            case 1:
               setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingRingtoneType = -1;
         pendingTrackIndex = -1;
      }
   }


   /**
    * Updates the shuffle and repeat indicators from the stored modes.
    */
   private void updateIndicators()
   {
      // Both modes are read from preferences, so the icons match the menu check marks.
      Playlist.ShuffleMode shuffle = getShuffleMode();
      updateShuffleIndicator(shuffle);
      Playlist.RepeatMode repeat = getRepeatMode();
      updateRepeatIndicator(repeat);
   }

   /**
    * Offset of the info dialog's scroll view, saved and restored across recreation.
    */
   int trackInfoScrollY;
   /**
    * True while dialog 2 should be showing; its button and cancel clear it, and onPrepareDialog
    * fills the views only when it is set.
    */
   boolean showingTrackInfo;
}
