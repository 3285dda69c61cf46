/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a playlist file and
 * checks its age, EXPAND builds a larger playlist from string-array resources on top of the
 * current one, and SAVE writes the current playlist to a file. Queued intents are handled one at a
 * time by onHandleIntent, while a CANCEL intent is caught earlier in onStartCommand so it can flag
 * the running loader or expander at once. Each step records a PlaylistStatus both in a field and
 * in shared preferences, where the static is* helpers read it back. Results go out as local
 * broadcasts carrying the filename, playlist id or status. The playlist last loaded or expanded is
 * kept in a static field shared with callers.
 */
package com.mivorio.dev341420.app748147;

import static com.mivorio.dev341420.app748147.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.mivorio.dev341420.app748147.Playlist.PlaylistExpander;
import com.mivorio.dev341420.app748147.Playlist.PlaylistLoader;
import com.mivorio.dev341420.app748147.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Holds per-instance state for the intent being handled plus a static current playlist; the
 * volatile fields are written on the IntentService worker thread and read from onStartCommand and
 * onDestroy on the main thread.
 */
public class Audio272851_PlaylistManager extends IntentService {

    /**
     * Besides naming the actions, this prefix builds the error broadcast action in broadcastError,
     * which has no constant of its own.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.";
    static final String ACTION_LOAD = "com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.action.CANCEL";

    static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev341420.app748147.Audio272851.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The extra keys use a different prefix from the actions, so receivers must use these
     * constants rather than derive keys from ACTION_PREFIX.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared-preferences file holding the single PREF_STATUS entry, so the status outlives the
     * service and can be read without an instance.
     */
    static final String PREFS_NAME = "com.mivorio.dev341420.app748147.Audio272851.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio272851_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so the playlist never expires.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Replaced on each load or save and left in place afterwards, so onStartCommand and onDestroy
     * act on whichever loader was created last.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance; set after a successful load or expand and read
     * by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Created in onCreate; every broadcast here goes through it, so delivery stays within the app
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    /**
     * Set only by a CANCEL intent and never cleared, so each later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
     * report it, so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    
    /**
     * Reads the last playlist status stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status has been stored yet; the stored string is expected to be
        // a PlaylistStatus constant name, as setStatus writes it.
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, UNKNOWN.name()));
        }
        return status;
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader and
        // expander while onHandleIntent is still busy with earlier work.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoadState.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any pending or
                // running work.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    public Audio272851_PlaylistManager() {
        super("Audio272851_PlaylistManager");
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than a live instance, so they report the last
     * status written, which may come from an earlier run.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }
    

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            PlaylistStatus error = null;
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here and returns null; onHandleIntent
                // then picks between the cancelled and not-loaded broadcasts.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Get the age of the playlist in milliseconds:
                    long age = now - loader.timestamp;
                    // Only check age of playlist if maxAgeMillis > 0.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // playlist is too old (or its time stamp is invalid), return null.
                        setStatus(STALE);
                    }
                    else {
                        // Reached when maxAgeMillis is 0 or the age is in range, e.g. a max of
                        // 86400000 and a timestamp 3600000 ms before now gives age 3600000, which
                        // passes; a timestamp in the future gives a negative age and STALE
                        // instead.
                        playlist = loader.readPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND and any other IO error as ERROR_LOADING;
                // both leave playlist null.
                error = NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                error = ERROR_LOADING;
            }
            if (error != null) {
                setStatus(error);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // A loader built from the playlist replaces the loader field, so a cancel now targets
            // the save.
            loader = new PlaylistLoader(playlist); 
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast so receivers that call readStatus already
                // see it.
                setStatus(SAVED);
                saved = true;
                Intent band = new Intent();
                band.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
                band.addCategory(Intent.CATEGORY_DEFAULT);
                band.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(band); 
            }
            catch (IOException e) {
                // An IO failure leaves saved false, so the status becomes ERROR_SAVING below.
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sends the generic error broadcast carrying the current status name; filename and playlist id
     * are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent band = new Intent();
        band.setAction(ACTION_PREFIX + "broadcast.ERROR");
        band.addCategory(Intent.CATEGORY_DEFAULT);
        band.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            band.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            band.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(band);
    }
    
    /**
     * commit writes synchronously, so the stored value is in place before callers send the
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Store this status in the app's SharedPreferences so that it can be read back
        // through #readStatus.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent runs to completion on the worker thread before the next queued one starts.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole read.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age defaults to 86400000 ms, that is 24 × 60 × 60 ×
                // 1000 or one day; createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence over a loaded playlist, so a playlist read
                    // just before the cancel is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent band = new Intent();
                            band.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            band.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before broadcasting so receivers calling
                            // getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            band.putExtra(EXTRA_FILENAME, filename);
                            band.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(band);
                        }
                    }
                    else {
                        Intent band = new Intent();
                        band.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        band.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        band.putExtra(EXTRA_STATUS, status.name());
                        band.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(band);
                    }
                }
                else {
                    // A null or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist expanded = null;
                // Expansion starts from a snapshot of the current playlist; its id is kept for the
                // error broadcasts below.
                final Playlist playlist = currentPlaylist;
                String playlistId = playlist != null ? playlist.id : null;
                if (playlist != null) {
                    // Missing resource ids default to 0; each id must name a string array, as
                    // getStringArray throws Resources.NotFoundException otherwise.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when requested and the filename is not empty; a null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel seen before work starts returns without building an expander.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] fileArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // Carry the original playlist's settings over to the expander.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.artwork = playlist.artwork;
                                expanded = expander.expand(fileArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Cancellation during expansion takes precedence over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while
                        // currentPlaylist below becomes the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) { 
                            Intent band = new Intent();
                            band.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            band.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            band.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(band);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread, moving the status from
                            // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at this point; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here: cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every result is sent through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While the stored status is SAVING the loader is left alone so the save can finish;
        // otherwise a pending or running loader is cancelled through its state.
        if (status != SAVING) {
            // Unless a save is under way, cancel a load or save that is still running.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = LoadState.CANCEL;
            }
        }
        // An expander that is running or pending is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
