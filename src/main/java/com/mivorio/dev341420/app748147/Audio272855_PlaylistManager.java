package com.mivorio.dev341420.app748147;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles intents one at a time on a single worker thread, while onStartCommand and
 * onDestroy run on the main thread; that is why the fields shared between them are volatile. The
 * status is also written to shared preferences so the static helpers can read it without a service
 * instance.
 */
public class Audio272855_PlaylistManager extends IntentService {

  /* The last playlist loaded or expanded. */
  private static Playlist lastPlaylist;

  /* The running loader, if any. */
  private volatile Playlist.PlaylistLoader loader;

  /* The running expander, if any. */
  private volatile Playlist.PlaylistExpander expander;

  /* Whether the loading or expanding was cancelled. */
  private volatile boolean cancelled;

  /* The current playlist status. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /* The broadcast manager for the application. */
  private LocalBroadcastManager broadcastManager;

  public Audio272855_PlaylistManager() {
    // This name is given to the worker thread.
    super("Audio272855_PlaylistManager");
  }

  /**
   * Creates an intent for loading a playlist.
   * @param context the context.
   * @param filename the name of the playlist file.
   * @return the intent for loading a playlist.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio272855_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 switches off the age check in loadPlaylist, so a file loaded through this
    // intent is never reported as STALE.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // While saving, the loader field holds the saving loader, so it is not marked cancelled and
    // the save can finish.
    if (status != PlaylistStatus.SAVING) {
      /* Cancel the loader. */
      Playlist.PlaylistLoader loader = this.loader;
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
      }
    }
    /* Cancel the expander. */
    Playlist.PlaylistExpander expander = this.expander;
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is missing, the age limit defaults to one day.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        // A null or empty filename is reported as ERROR_LOADING, and broadcastError leaves out a
        // null filename.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked only after loadPlaylist returns, so a playlist that was read
          // is still dropped and reported as CANCELLED_LOADING.
          if (!cancelled && !(loader != null && loader.isCancelled())
              && !(expander != null && expander.isCancelled())) {
            // A null result can follow STALE, NOT_FOUND or ERROR_LOADING, which EXTRA_STATUS
            // passes on. The status stays LOADING when the loader reports cancelled or failed
            // without throwing.
            if (playlist == null) {
              Intent notLoadedIntent = new Intent();
              /* Notify listeners that the playlist wasn't loaded. */
              notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(notLoadedIntent);
            } else {
              if (playlist != null) {
                Intent loadedIntent = new Intent();
                /* Notify listeners that the playlist was loaded. */
                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // lastPlaylist is set before the broadcast, so receivers that call getLastPlaylist
                // get this playlist.
                lastPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
              }
            }
          } else {
            /* Loading was cancelled. */
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        /* Expand the last playlist loaded or expanded. */
        Playlist sourcePlaylist = lastPlaylist;
        if (sourcePlaylist != null) {
          Playlist playlist = null;
          final String sourcePlaylistId = sourcePlaylist.id;
          // Callers must supply all four resource ids. A missing id reads as 0, and
          // getStringArray(0) throws Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            /* Expanding was cancelled. */
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.author = sourcePlaylist.author;
                expander.imageUrl = sourcePlaylist.imageUrl;
                expander.artwork = sourcePlaylist.artwork;
                expander.description = sourcePlaylist.description;
                playlist = expander.expand(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          }
          // The expander can be cancelled from the main thread during addTracks. This check comes
          // first, so a cancelled run is reported as cancelled and not as failed.
          if (expander != null && expander.isCancelled()) {
            /* Expanding was cancelled. */
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          } else if (playlist == null) {
            /* Expanding failed. */
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          } else {
            /* The playlist has been expanded. */
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService gets the source playlist. The expanded one is published through
            // lastPlaylist and the broadcast.
            AudioService.onPlaylistExpanded(sourcePlaylist);
            if (playlist != null) {
              Intent expandedIntent = new Intent();
              /* Notify listeners that the playlist was expanded. */
              expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              lastPlaylist = playlist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving runs after the EXPANDED broadcast, so listeners get that broadcast before
            // SAVED or the save error.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves lastPlaylist as it stands. If nothing has been loaded or expanded yet, the result
        // is ERROR_SAVING.
        savePlaylist(lastPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        /* Cancelling is handled in onStartCommand. */
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;

    // The field is replaced on every load, so a cancel reaches the loader that is currently
    // running.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The current time is taken before open, so the time spent opening does not count toward
        // the age.
        long systemTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!(loader.isCancelled() || loader.hasFailed())) {
          long timeDiff = systemTime - loader.timestamp;
          // Example: maxAge 86,400,000 and a timestamp 25 hours old give a timeDiff of 90,000,000,
          // which is STALE. A timestamp in the future (a negative diff) is also STALE.
          if (maxAge > 0 && (timeDiff < 0 || timeDiff > maxAge)) {
            /* The playlist is too old. */
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            /* Set the AudioService's current playlist. */
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // This catch must stay before the IOException catch, because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The saving loader goes into the shared field, so a cancel intent can mark it cancelled,
      // while onDestroy leaves it alone during SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Status comes from preferences, so it holds the last value any instance wrote and stays there
   * until the next setStatus.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
   * for a label that is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY,
        Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(SHARED_PREFERENCES_STATUS_KEY)) {
        final String label = prefs.getString(SHARED_PREFERENCES_STATUS_KEY,
            PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(label);
      }
    }
    return status;
  }

  /**
   * This runs on the main thread before the intent is queued, so a cancel reaches the running task
   * at once and does not wait behind it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf() without a start id stops the service even when intents are still queued.
        stopSelf();
      }
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The field is updated first, so broadcastError reports the new status. commit writes
   * synchronously before readStatus callers can see the change.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY,
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(SHARED_PREFERENCES_STATUS_KEY, newStatus.name());
        edit.commit();
      }
    }
  }

  /**
   * EXTRA_STATUS comes from the status field, so callers call setStatus before this.
   */
  private void broadcastError(String filename, String sourcePlaylistId) {
    Intent errorIntent = new Intent();
    /* Notify listeners that an error occurred. */
    errorIntent.setAction(ACTION_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (sourcePlaylistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * Gets the prefix for all the actions used with {@link Audio272855_PlaylistManager}.
   * @return the prefix for all the actions used with {@link Audio272855_PlaylistManager}.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Gets the last playlist loaded or expanded by {@link Audio272855_PlaylistManager}.
   * @return the last playlist loaded or expanded by {@link Audio272855_PlaylistManager}, or
   * <code>null</code> if no playlist was loaded or expanded.
   */
  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }

  /**
   * Sets the last playlist loaded or expanded by {@link Audio272855_PlaylistManager}.
   */
  static void setLastPlaylist(Playlist playlist) {
    lastPlaylist = playlist;
  }

  /*==============================[Fields]==============================*/

  /** The prefix for all the action strings. */
  private static final String ACTION_PREFIX =
      "com.mivorio.dev341420.app748147.Audio272855.PlaylistManager.";

  /** The prefix for all the extra strings. */
  private static final String EXTRA_PREFIX =
      "com.mivorio.dev341420.app748147.PlaylistManager.";

  /* Playlist file actions. */

  /** Action for loading an existing playlist from a file. */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  /** Action for expanding the last playlist. */
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  /** Action for saving an existing playlist to a file. */
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  /* Playlist file extras. */

  /** Extra for the name of the playlist file. */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

  /** Extra for the maximum allowed age of the playlist. */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  /** Extra for the playlist status. */
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  /** Extra for the playlist id. */
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  /* Playlist expanding extras. */

  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /* Playlist status actions. */

  /** Action for cancelling a background task associated with the playlist manager. */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /* Playlist status broadcasts. */

  /** Broadcast for a loaded playlist. */
  private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  /** Broadcast for a playlist that wasn't loaded. */
  private static final String ACTION_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  /** Broadcast for an expanded playlist. */
  private static final String ACTION_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /** Broadcast for a saved playlist. */
  private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /** Broadcast for an error. */
  private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /* Shared preferences. */

  /** Key for shared preferences. */
  private static final String SHARED_PREFERENCES_KEY = ACTION_PREFIX.substring(0,
      ACTION_PREFIX.length() - 1);

  /** Key for the status. */
  private static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";

  /** Default maximum allowed age of the playlist in milliseconds before it is considered
   * too old to be loaded. */
  private static final long DEFAULT_MAX_AGE_MILLISECS = (long) 1000 * 60 * 60 * 24;

}
