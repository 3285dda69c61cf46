/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves it,
 * reporting each outcome through local broadcasts. Requests arrive as intents that IntentService
 * queues and runs one at a time on its worker thread in onHandleIntent. The exception is cancel,
 * which onStartCommand acts on at once from the main thread by flagging the running loader or
 * expander. The static currentPlaylist carries the result of a load into later expand and save
 * requests. Every status change is written to private shared preferences, so readStatus and the
 * is... helpers can report progress without a reference to the service.
 */
package com.mivorio.dev341420.app748147;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles playlist loading, expanding and saving.
 */
public class Audio272828_PlaylistManager
    extends IntentService
{
    /**
     * Prefix for intent actions. With its trailing dot removed, it also names the shared
     * preferences file used by setStatus and readStatus.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev341420.app748147.Audio272828.PlaylistManager.";
    /**
     * Keys of intent extras are built from this prefix, which differs from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app748147.PlaylistManager.";

    /**
     * Key under which setStatus stores the status enum name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Request actions handled by onHandleIntent; CANCEL is also acted on in onStartCommand before
     * it is queued.
     */
    private static final String ACTION_LOAD       = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND     = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE       = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL     = ACTION_PREFIX + "action.CANCEL";

    /**
     * Local broadcasts sent back to listeners; NOT_LOADED and ERROR carry the status name in
     * EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR              = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Maximum age of a stored playlist in milliseconds; zero or a negative value turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read only for EXPAND; when true and the filename is not empty, the expanded playlist is
     * saved straight after.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


    /**
     * Shared by all instances of the service. It is set by a successful load or expand or by
     * setCurrentPlaylist, and read by later expand and save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last status written to preferences; broadcastError copies its name into the
     * error intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and not reset anywhere in this class, so once true, later load
     * and expand requests on this instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate, which runs before any intent is handled; broadcasts sent through it
     * stay inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;


    public Audio272828_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio272828_PlaylistManager");
    }


    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio272828_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age limit of 0 skips the staleness check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /** Loads the specified playlist file. Returns the playlist if the file was loaded, or null if
     * it was not loaded or, when <code>maxAgeMillisecs</code> is positive, if it is older than
     * <code>maxAgeMillisecs</code>. */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Kept in the field rather than a local so that onStartCommand and onDestroy can cancel it
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try {
            // The time is taken before loading starts, and the elapsed time is measured from it
            // against loader.timestamp.
            long currTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader was cancelled or failed, no status is set here and null is returned,
            // leaving the status the caller set.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long elapsedTimeMillisecs = currTimeMillis - loader.timestamp;
                // Accepts when there is no limit or the age lies within 0 to the limit. For
                // example, with a limit of 1000, an age of 1500 or of -5 leads to STALE and null.
                if(maxAgeMillisecs <= 0 || elapsedTimeMillisecs >= 0 && elapsedTimeMillisecs <= maxAgeMillisecs) {
                    Playlist playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e) {
            // Caught before IOException, of which it is a subclass, so a missing file gets
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }


    /* Current playlist. */


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename fails at once with ERROR_SAVING
        // and an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This loader wraps the playlist for saving and replaces any load loader in the field;
        // onDestroy leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            // SAVED is recorded and PLAYLIST_SAVED sent only after save returns without an
            // exception.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /** Records the status and stores it in the shared preferences. */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // The file name is ACTION_PREFIX minus its final dot, and readStatus must open the same
        // name.
        SharedPreferences preferences = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so once this returns, readStatus on another thread
                // sees the new value.
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The caller must set status to the failure reason first, because its name is what
        // listeners receive.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }


    /** Returns the current playlist. May be null. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /** Reads the latest status of the playlist manager. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }


    /** Returns true if a playlist is being expanded. */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status instead of the instance field, so it works from any component
        // with a context.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /** Returns true if a playlist is being loaded or expanded. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /** Returns true if a playlist is being saved or expanded. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /* Service lifecycle. */


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled, except while status is SAVING, so a save in
        // progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // request, including the filename check below.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, 86400000 is the age limit; createLoadIntent always
                // supplies 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation takes precedence over a result: even a loaded playlist is dropped
                // and CANCELLED_LOADING is reported.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed load keeps the
                        // previous one for expand and save.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is what loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader reported failure.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist from an earlier load or setCurrentPlaylist; with
                // none, it fails with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                // Absent resource ids default to 0, which getStringArray in expand cannot resolve,
                // so it throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING; only an empty name turns saving off.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                }
                else
                    expandedPlaylist = expand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                // A cancel that arrives while expand runs discards the result, even if one was
                // built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before listeners are
                        // told, so a SAVE they send next saves the expanded version.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs on the same worker thread right after the broadcast, moving
                    // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // cancel can reach a request that onHandleIntent is still working on.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
                if (expander != null)
                    expander.cancel();
                // stopSelf asks the system to stop the service, which leads to onDestroy; the
                // cancel intent is still passed to super for queuing, and onHandleIntent ignores
                // it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    private Playlist expand(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId,
                            int trackTypesResId) {
        Playlist expandedPlaylist = null;
        Resources resources = getResources();
        if (playlist != null && resources != null) {
            // Stored in the field so a cancel can reach it while expand runs; it starts from the
            // source playlist's id and name.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expander != null) {
                // The four arrays are passed on as loaded, without comparing their lengths.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Metadata is copied from the source playlist so that the built playlist carries
                // it over.
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.artwork = playlist.artwork;
                expander.imageUrl = playlist.imageUrl;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }
}
