/*
 * IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. A LOAD reads a file through a PlaylistLoader, checks its age
 * and stores the result in the static currentPlaylist. An EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and can save it afterwards; a SAVE
 * writes currentPlaylist to a file. Each step records a PlaylistStatus both in a volatile field
 * and in SharedPreferences, so the static readStatus and is... helpers can check progress from any
 * context. CANCEL is acted on in onStartCommand on the main thread, which raises a flag and
 * cancels the running loader or expander while the worker is still busy.
 */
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

public class Audio272834_PlaylistManager extends IntentService {
    /**
     * Preference key under which setStatus stores the status enum's name and readStatus reads it
     * back.
     */
    private static final String PLAYLIST_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev341420.app748147.Audio272834.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_LOADED = "com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER = "com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    /**
     * Static, so it is shared with the static accessors and outlives a destroyed service instance;
     * EXPAND and SAVE work on whatever the last LOAD, EXPAND or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and checked by the worker in the LOAD and EXPAND
     * paths.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the loader of the latest load or save; volatile so onStartCommand and onDestroy, on
     * the main thread, can set the state of the loader the worker is using.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Read from the main thread for cancellation, and its cancelled state is also checked after a
     * LOAD.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio272834_PlaylistManager() {
        super("Audio272834_PlaylistManager");
    }

    /**
     * Create an Intent to load a playlist file with a specific file name,
     * accepting a file of any age.
     *
     * @param context Context to use for the new Intent.
     * @param filename Name of file to load.
     * @return an Intent that can be sent to the PlaylistManager.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio272834_PlaylistManager.ACTION_LOAD, null, context, Audio272834_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Load a playlist from a file.
     *
     * @param filename Name of file to load.
     * @param maxAgeMillis Maximum age of the file; zero or less accepts any age.
     * @return The loaded playlist, or null if it could not be loaded or is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                final long now = System.currentTimeMillis();
                playlistFile.load(this,filename);
                // A cancelled or failed load that throws nothing leaves status unchanged and
                // returns null; onHandleIntent then checks for cancellation.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long ageMillis = now - playlistFile.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms ago, the
                    // age is over the limit, so STALE is set and null returned; a timestamp later
                    // than now gives a negative age, rejected unless maxAgeMillis is zero or less.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified after FRESH is set; currentPlaylist is replaced
                        // only later, in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException fileNotFoundException) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE, the same preferences file setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS)) {
                final String status = prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }

    /**
     * Get the prefix of this service's action names.
     *
     * @return The prefix as a string.
     */
    public static String getActionPrefix() {
		// Matches the start of the ACTION_ and BROADCAST_ names, but not the EXTRA_ keys, which
		// lack the Audio272834 segment.
		return "com.mivorio.dev341420.app748147.Audio272834.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty name gives ERROR_SAVING; broadcastError leaves out a
        // null filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves this loader running.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers of BROADCAST_SAVED get the file name but no playlist id.
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (final IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance's broadcasts and onDestroy; the preferences serve the static
     * readers.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        final Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, which tells receivers which operation
        // failed and how.
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so it works even when the service is not running; the value
        // stays after an operation ends.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcast manager for status broadcasts
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
        // Stop a running load, unless a save is in progress.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			// Only a pending or running loader is flagged.
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCEL;
			}
		}

        // Stop a running expansion.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before validation, so a bad filename passes through LOADING to
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra, files older than one day are rejected; createLoadIntent passes 0
			// to accept any age.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLIS);
			if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

			final Playlist playlist = loadPlaylist(filename, maxAge);

            // Determine if either loader has been cancelled, and broadcast error if necessary
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
            // or still LOADING after a failed load.
            if (playlist == null) {
                final Intent errIntent = new Intent();
                errIntent.setAction(BROADCAST_NOT_LOADED);
                errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                errIntent.putExtra(EXTRA_STATUS, status.name());
                errIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(errIntent);
                return;
            }

            // Publish the loaded playlist
            if (playlist != null) {
                final Intent pIntent = new Intent();
                pIntent.setAction(BROADCAST_LOADED);
                pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast, so receivers calling getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = playlist;
                pIntent.putExtra(EXTRA_FILENAME, filename);
                pIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(pIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Needs a playlist already in currentPlaylist; without one, the error broadcast
            // carries only the status.
            final Playlist loadedPlaylist = currentPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String loadedPlaylistId = loadedPlaylist.id;
            String[] playlistFiles = null;
            String[] playlistTitles = null;
            String[] playlistDescriptions = null;
            String[] playlistTrackTypes = null;
            // Callers must pass all four array ids; 0 is never a valid resource id, and
            // getStringArray throws Resources.NotFoundException for it.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only the empty string turns saving off; a null filename with SAVE_AFTER true still
            // reaches savePlaylist, which then reports ERROR_SAVING.
            final boolean saveAfterExpanded = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);

            Playlist playlist;
            // A CANCEL received before this point ends the expansion before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                playlist = null;
                return;
            } else {

                // Load playlist expanded items from resources
                playlist = null;
                if (loadedPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (playlistExpander != null) {
                            playlistFiles = res.getStringArray(filesId);
                            playlistTitles = res.getStringArray(titlesId);
                            playlistDescriptions = res.getStringArray(descriptionsId);
                            playlistTrackTypes = res.getStringArray(trackTypesId);

                            // The expanded playlist takes these metadata fields from the loaded
                            // one; id and name come through the constructor.
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.author = loadedPlaylist.author;
                            playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                            playlistExpander.artwork = loadedPlaylist.artwork;

                            playlist = playlistExpander.expand(playlistFiles, playlistTitles,
                                    playlistDescriptions, playlistTrackTypes).build();
                        }
                    }
                }
            }

            // Determine if expander has been cancelled, and broadcast error if necessary
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }

            // Broadcast result of expanding
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist as it was before expansion, while the broadcast
                // carries the expanded playlist's id.
                AudioService.onPlaylistExpanded(loadedPlaylist);
                if (playlist != null) {
                    final Intent pIntent = new Intent();
                    pIntent.setAction(BROADCAST_EXPANDED);
                    pIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    pIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(pIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }

            // Reached only after a successful expansion, since the failure and cancel branches
            // return earlier.
            if (saveAfterExpanded) {
                savePlaylist(playlist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
            // missing.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL acts
            // at once even while onHandleIntent is busy.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf with no start id asks for the service to stop even with intents still
                // queued, which leads to onDestroy.
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
