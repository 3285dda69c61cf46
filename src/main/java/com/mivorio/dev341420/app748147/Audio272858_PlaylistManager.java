/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome through local broadcasts
 * carrying the filename, playlist id or status name. Every state change goes through setStatus,
 * which keeps it in a volatile field and also commits it to private shared preferences, so the
 * static readStatus, isLoading, isExpanding and isSaving queries can see it from other components.
 * The last loaded or expanded playlist is held in a static field that expand and save read, so
 * those requests need a playlist already loaded or set through setCurrentPlaylist. A cancel intent
 * is acted on in onStartCommand, which flags the running loader or expander and stops the service.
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

public class Audio272858_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every result and error broadcast goes through it, so nothing can be
     * broadcast before onCreate has run.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written by a cancel intent on the main thread and read on the worker thread, hence volatile;
     * once set, later load and expand requests in the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Loader of the latest load or save, replaced on each such request and read from the main
     * thread by onStartCommand and onDestroy to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the latest expand request, kept so a cancel from the main thread can reach it
     * while it runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Status of the latest step, mirrored into shared preferences by setStatus; error and
     * not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist; expand and save take their input from it.
     */
    private static Playlist currentPlaylist;

    public Audio272858_PlaylistManager() {
        super("Audio272858_PlaylistManager");
    }

    /**
     * A max age of zero turns off the staleness check in loadPlaylist, so the file is used however
     * old it is; a load intent without this extra would get the one-day default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio272858_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Returns the playlist only when it was read and is fresh enough, and null otherwise; stale,
     * missing and unreadable files set STALE, NOT_FOUND or ERROR_LOADING, while a cancelled or
     * failed loader returns early and leaves the LOADING status set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age measures the file's timestamp
                // against when this request started.
                long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                // Example: a timestamp 1000 ms before now with a max age of 500 gives an age of
                // 1000, above 500, so STALE; a negative age, a timestamp in the future, is also
                // treated as stale, and a max age of 0 skips the test.
                long playlistAgeMillisecs = currentTimeMillis - loader.timestamp;
                if (maxAgeMillisecs > 0 && (
                        playlistAgeMillisecs < 0 || playlistAgeMillisecs
                                > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told here, before the caller checks for cancellation, so it
                    // is notified even when the request then ends as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Reads the last status stored by the service.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when no status has been written yet; the preferences name and key
        // must match those used in setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev341420.app748147.Audio272858.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name, so only setStatus should write this key.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Action and broadcast names are built from getActionPrefix, while extra keys are spelled out
     * in full; senders and receivers must use exactly these strings.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String EXTRA_STATUS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * readStatus uses the same literal key, so the two must change together.
     */
    private static final String SP_KEY_STATUS = "STATUS";

    /**
     * Lets other code supply the playlist that a later expand or save request will use, without
     * loading it through this service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the playlist is written through a new loader wrapping it and success is
     * broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The SAVING status set above keeps onDestroy from cancelling this loader while it
            // writes.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The reason sent is the current status name, so callers set the failing status before
     * calling; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The field is updated first, then the preferences are committed synchronously, so a
     * readStatus call made right after sees the new value; commit blocks the worker thread until
     * written.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences.Editor editor;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev341420.app748147.Audio272858.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && (editor = settings.edit()) != null) {
            editor.putString(SP_KEY_STATUS, newStatus.name());
            editor.commit();
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, so this is true during both a load and an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because the service has no usable context before onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop the loader and expander if they are still working.
        // A running save is not cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; each branch sets a status first so the
     * static queries reflect work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel signal, the flag or a cancelled loader or expander, turns the
                    // result into CANCELLED_LOADING even when a playlist was read; the expander
                    // may be one left from an earlier expand request.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent rIntent = new Intent();
                                rIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                rIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successfully loaded playlist replaces the shared current
                                // playlist.
                                currentPlaylist = playlist;
                                rIntent.putExtra(EXTRA_FILENAME, filename);
                                rIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(rIntent);
                            }
                        } else {
                            // Sends the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING when the loader reported failure.
                            Intent rIntent = new Intent();
                            rIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            rIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            rIntent.putExtra(EXTRA_STATUS, status.name());
                            rIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(rIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                // Without a current playlist the expansion fails with ERROR_EXPANDING and an error
                // carrying no id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;

                    // Each extra names a string-array resource; a missing extra gives 0, for which
                    // getStringArray throws Resources.NotFoundException, so callers supply all
                    // four.
                    int filenamesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist newPlaylist = null;
                    // A cancel already received ends the request here, before any resource is
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError( null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander( playlist.id,
                                        playlist.name);
                                if (expander != null) {
                                    String[] filenames = res.getStringArray(filenamesResourceId);
                                    String[] titles = res.getStringArray(titlesResourceId);
                                    String[] descriptions = res.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                    // Metadata not passed to the constructor is copied from the
                                    // current playlist onto the expander before building.
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.artwork = playlist.artwork;
                                    expander.imageUrl = playlist.imageUrl;
                                    newPlaylist = expander.expand(filenames, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after expanding, since a cancel can arrive from onStartCommand while
                    // expand runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService gets the playlist from before expansion, while the
                            // broadcast and the shared field get the new one.
                            AudioService.onPlaylistExpanded(playlist);
                            if (newPlaylist != null) {
                                Intent rIntent = new Intent();
                                rIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                rIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                rIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(rIntent);
                            }

                            // Saving runs on this same thread after the expanded broadcast, so
                            // listeners see the expansion before the saved or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist then sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches the current work at once
     * instead of waiting behind it; the cancel intent itself is still passed to super and later
     * reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            // Cancel any running load or expansion and stop the service.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf ends the service, which brings on onDestroy.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Common prefix of every action and broadcast name in this class.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev341420.app748147.Audio272858.PlaylistManager.";
    }
}
