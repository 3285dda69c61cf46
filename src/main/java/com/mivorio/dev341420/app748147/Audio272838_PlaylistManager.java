/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static is/read helpers can answer from any component. The
 * static currentPlaylist links the actions: a successful load sets it, expand reads it and swaps
 * in the expanded copy, and save writes whatever it holds. Cancel requests are caught in
 * onStartCommand on the main thread, which sets volatile flags and cancels the active loader or
 * expander that the worker then notices.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio272838_PlaylistManager extends IntentService {
    /**
     * Last value passed to setStatus, also read by the broadcast helpers, so each status change
     * has to come before the broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds either the current load or the current save, because savePlaylist puts its own loader
     * here too; cancel and onDestroy act on whichever one it is.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance and is shared with other classes through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    static private Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader field holds the save, so the cancel is skipped and the save is
        // left to finish.
        if ((status != PlaylistStatus.SAVING)&&(playlistLoader != null)&&(playlistLoader.isRunning()||playlistLoader.isPending())) {
            // Ask the running load to stop; it finishes once it notices the new state.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
        }
        if ((playlistExpander != null)&&(playlistExpander.isRunning()||playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio272838_PlaylistManager() {
        super("Audio272838_PlaylistManager");
    }

    /**
     * Creates a load intent for the IntentService. Convenience method.
     *
     * @param context the context that starts the service.
     * @param filename the name of the playlist file (if any).
     * @return the load intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio272838_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check only
        // runs when maxAge > 0; without this extra, onHandleIntent would use one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    // Handles loading a playlist from a file. Is ok to do on a background thread.
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns the loaded playlist, or null when the load was cancelled, failed, stale, missing
        // or unreadable; every outcome except a cancel or quiet failure also sets a status.
        Playlist pl = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // Load the playlist
            PlaylistStatus newStatus = null;
            try {
                long loadedAt = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // These exits set no status, so it stays LOADING; onHandleIntent then turns a
                // cancel into CANCELLED_LOADING.
                if(playlistLoader.isCancelled()||playlistLoader.hasFailed()) {
                    // Quick-Exit if cancelled or interrupted.
                    return pl;
                }

                // Example: maxAge 86400000 with loadedAt 90000000 ms after the stored timestamp
                // gives age 90000000, which is over the limit, so STALE; a timestamp later than
                // loadedAt gives a negative age and is also treated as stale.
                long age = loadedAt - playlistLoader.timestamp;
                if ((maxAge > 0)&&((age < 0)||(age > maxAge))) {
                    // need to refresh
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The content is read only after the age check passes, and AudioService is told
                // before onHandleIntent sends its broadcast.
                pl = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
                return pl;
            } catch (FileNotFoundException ex) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through one of the two catches; a successful load has already returned.
            setStatus(newStatus);
        }
        return pl;
    }

    // Reads the last status stored in the shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        final String STATUS="STATUS";
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Must use the same preferences file and "STATUS" key that setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences(FILENAME_ROOT, Context.MODE_PRIVATE);
        if ((prefs != null)&&(prefs.contains(STATUS))) {
            // valueOf throws for a name outside the enum; the stored value always comes from
            // newStatus.name() in setStatus.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev341420.app748147.Audio272838.PlaylistManager."; //$NON-NLS-1$
    /**
     * Cuts the prefix at its last '.', its trailing dot, giving
     * "com.mivorio.dev341420.app748147.Audio272838.PlaylistManager" as the preferences file name.
     */
    private static final String FILENAME_ROOT = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast."; //$NON-NLS-1$
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; //$NON-NLS-1$
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; //$NON-NLS-1$
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; //$NON-NLS-1$
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR"; //$NON-NLS-1$

    /**
     * The extras use their own prefix, not ACTION_PREFIX, so senders and receivers must use these
     * exact keys.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    private static final String EXTRA_STATUS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, not the field, so they work from components that
     * hold no reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Stored before any work so that isLoadingOrExpanding reports true during the load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age: one day.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            Playlist pl = null;
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // Indicate error with filename
                broadcastError(filename, null);
            } else {
                pl = loadPlaylist(filename, maxAge);
                // A cancel can show up in three places: the flag, the loader, or an expander left
                // from earlier work; any of them wins over a loaded result.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Indicate error with filename
                    broadcastError(filename, null);
                    return;
                }
                // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a
                // quiet loader failure, and it goes out with the broadcast.
                if (pl == null) {
                    Intent response = new Intent();
                    response.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(EXTRA_STATUS, status.name());
                    response.putExtra(EXTRA_FILENAME, filename);
                    // Tell the listener.
                    broadcastManager.sendBroadcast(response);
                } else {
                    if (pl != null) {
                        Intent response = new Intent();
                        response.setAction(ACTION_PLAYLIST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set only on success, so a later EXPAND or SAVE works on this playlist.
                        currentPlaylist = pl;
                        response.putExtra(EXTRA_FILENAME, filename);
                        response.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        // Tell the listener.
                        broadcastManager.sendBroadcast(response);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding needs a playlist already in currentPlaylist, normally from an earlier
            // LOAD.
            Playlist pl = currentPlaylist;
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = pl.id;
            boolean saveAfterExpanding = false;
            // A missing extra gives id 0, so the sender must supply all four array resource ids
            // for the getStringArray calls below.
            final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }

            Playlist expandedPl = null;
            // Covers a cancel that came in before the expansion started.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                return;
            } else if (pl != null) {
                // We are told to expand, so do it.
                Resources rsc = getResources();
                if (rsc != null) {
                    playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
                    if (playlistExpander != null) {
                        String[] files = rsc.getStringArray(FILES_RES_ID);
                        String[] titles = rsc.getStringArray(TITLES_RES_ID);
                        String[] descriptions = rsc.getStringArray(DESCRIPTIONS_RES_ID);
                        String[] trackTypes = rsc.getStringArray(TRACK_TYPES_RES_ID);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.description = pl.description;
                        expander.author = pl.author;
                        expander.imageUrl = pl.imageUrl;
                        expander.artwork = pl.artwork;
                        // The four arrays are passed in order with the copied metadata; a cancel
                        // made during expand is checked just after.
                        expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (expandedPl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Indicate error with the original id
                broadcastError(null, id);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(pl);

            Intent response = new Intent();
            response.setAction(ACTION_PLAYLIST_EXPANDED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            if(expandedPl != null) {
                // The expanded playlist replaces the original only after expansion succeeded.
                currentPlaylist = expandedPl;
                response.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                // Tell the listener.
                broadcastManager.sendBroadcast(response);
            }

            if (saveAfterExpanding) {
                // Runs on the same worker thread, so the status goes EXPANDED, then SAVING, then
                // SAVED or ERROR_SAVING.
                savePlaylist(expandedPl, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever currentPlaylist holds; a null playlist or empty filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    private void savePlaylist(Playlist pl, String filename) {
        // Any missing input is reported with the filename so that listeners can match the failure
        // to the request.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Putting the save in the shared field lets a CANCEL from onStartCommand reach it.
        playlistLoader = new Playlist.PlaylistLoader(pl);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent response = new Intent();
            response.setAction(ACTION_PLAYLIST_SAVED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response.putExtra(EXTRA_FILENAME, filename);

            // Tell the listener.
            broadcastManager.sendBroadcast(response);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, which is why the flags it touches
        // are volatile.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // signal the thread to stop whatever it is doing
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Finish as quickly as possible
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super and later reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, so broadcasts sent right after see the new value even if the
        // preferences are unavailable.
        status = newStatus;
        SharedPreferences prefs=getSharedPreferences(FILENAME_ROOT, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction(ACTION_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the status before calling this.
        response.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Tell the listener.
        broadcastManager.sendBroadcast(response);
    }
}
