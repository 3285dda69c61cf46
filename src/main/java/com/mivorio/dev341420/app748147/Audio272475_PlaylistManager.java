/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding helpers can read progress from any component. A loaded or expanded playlist becomes
 * the static currentPlaylist, which later expand and save requests read. Cancel intents are caught
 * in onStartCommand on the calling thread, so they can flag the loader and expander while a queued
 * request is still running.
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

public class Audio272475_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and read by EXPAND and SAVE requests; it is replaced only after a
     * successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the value last written by setStatus; onDestroy and the broadcasts read it, while
     * other components must use getStatus, which reads the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onStartCommand on the main thread and read on the worker thread, hence volatile; this
     * class never clears it, so once set, every later LOAD or EXPAND handled by this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcasting path depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * The loader of the request in progress, kept so onStartCommand and onDestroy can flag it for
     * cancellation from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio272475_PlaylistManager() {
        super("Audio272475_PlaylistManager");
    }

    private static final String ACTION_LOAD = "com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.action.LOAD";
    private static final String broadcastLoad = "com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String broadcastLoadFail = "com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVE = "com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.action.SAVE";
    private static final String broadcastSave = "com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Builds the Intent that is used to request that the playlist is loaded from the specified filename.
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio272475_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only to a
        // positive limit; without this extra, onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns null when loading was cancelled, failed, or found the file stale, missing or
     * unreadable; the status left behind tells onHandleIntent's failure broadcast which case
     * happened.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            PlaylistStatus statusToSet;

            try {
                // now is taken before load runs, so the age measures the loader's timestamp
                // against the start of the request, not the end of reading.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMilliSecs = now - loader.timestamp;
                    // A positive limit rejects both an old file and a future timestamp: with a
                    // limit of 86,400,000 ms, a timestamp 90,000,000 ms before now gives an age of
                    // 90,000,000, which exceeds it and yields STALE, as does any negative age.
                    if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent makes the playlist
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                statusToSet = PlaylistStatus.NOT_FOUND;
                setStatus(statusToSet);
            } catch (IOException e) {
                e.printStackTrace();
                statusToSet = PlaylistStatus.ERROR_LOADING;
                setStatus(statusToSet);
            }
        }
        return playlist;
    }

    private static final String ACTION_CANCEL = "com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.action.CANCEL";
    /**
     * prefsName and broadcastError are built from this value, so they must be declared after it.
     */
    private static final String pkgPrefix = (new StringBuilder("com.mivorio.dev341420.app748147.Audio272475.")).append("PlaylistManager").append(".").toString();
    /**
     * The preferences file name is pkgPrefix with its trailing dot removed.
     */
    private static final String prefsName = (new StringBuilder(pkgPrefix.substring(0, pkgPrefix.length() - 1))).toString();
    private static final String STATUS = "STATUS";
    /**
     * Prefix for every intent extra key; unlike pkgPrefix it has no Audio272475 segment, so extra
     * keys and action names do not share a prefix.
     */
    private static final String EXTRA_PREFIX = (new StringBuilder("com.mivorio.dev341420.app748147.")).append("PlaylistManager").append(".extra.").toString();
    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come only from setStatus,
     * which writes enum names, so valueOf receives a valid name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                return PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return pkgPrefix;
    }

    static void setCurrentPlaylist(Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast, and the file is not touched.
     */
    private void savePlaylist(Playlist current_pl, String filename) {
        if ((current_pl == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(current_pl);
        if (loader == null) {
            return;
        }
        try {
            // Only a save that completes sets SAVED and sends the saved broadcast with the
            // filename; an IOException sets ERROR_SAVING and sends the error broadcast instead.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(broadcastSave);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus statusParam) {
        status = statusParam;
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, statusParam.name());
                editor.commit();
            }
        }
    }
    private static final String broadcastError = (new StringBuilder(pkgPrefix)).append("broadcast.").append("ERROR").toString();
    private static final String EXTRA_FILENAME = (new StringBuilder(EXTRA_PREFIX)).append("FILENAME").toString();
    private static final String EXTRA_PLAYLIST_ID = (new StringBuilder(EXTRA_PREFIX)).append("PLAYLIST_ID").toString();
    private static final String EXTRA_STATUS = (new StringBuilder(EXTRA_PREFIX)).append("STATUS").toString();
    /**
     * Receivers tell failure kinds apart by the status name in EXTRA_STATUS; filename and playlist
     * ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(broadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus statusAlias = getStatus(context);
        // EXPANDING counts as loading here too.
        return (statusAlias == PlaylistStatus.LOADING) || (statusAlias == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus statusAlias = getStatus(context);
        // EXPANDING counts as saving here too.
        return (statusAlias == PlaylistStatus.SAVING) || (statusAlias == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // We don't want to break a save operation in the middle of it.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
                }
            }
        }
        // The expander is cancelled in any status, including SAVING, as long as it is still
        // pending or running.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Requests run one at a time on the worker thread, so a LOAD, EXPAND and SAVE never overlap;
     * each branch sets its working status first so getStatus reflects progress while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // With no max-age extra the limit defaults to one day, 24*60*60*1000 = 86,400,000
                // ms; intents from buildLoadIntent carry 0 instead.
                long ONE_DAY = 24 * 60 * 60 * 1000;
                long expiryTime = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", ONE_DAY);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, expiryTime);
                // Checked after loading returns, covering the service flag set by onStartCommand
                // and each worker's own flag; cancellation overrides any result, even a loaded
                // playlist.
                if (cancelled || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The playlist becomes current before the broadcast is sent, so receivers calling
                // getCurrentPlaylist see it.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcastLoad);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // goes out with the filename.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastLoadFail);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the current playlist, so a load or setCurrentPlaylist must
                // come first; with none, it fails with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current_pl = getCurrentPlaylist();
                if (current_pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept before expansion so the cancel and error broadcasts can still
                // name the playlist.
                String playlistID = current_pl.id;
                Playlist playlist = null;
                int filesResID = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesResID = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                boolean saveAfterExpansion = false;
                // A null filename passes this check, so the flag is still read and savePlaylist
                // then rejects the name with ERROR_SAVING; only an empty filename skips the save.
                if (("".equals(filename)) == false) {
                    saveAfterExpansion = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (current_pl != null) ? current_pl.id : null);
                    return;
                } else {
                    if (current_pl != null) {
                        Resources res = getResources();
                        if (null != res) {
                            // The expander takes the current playlist's id and name, and the lines
                            // below copy author, description, artwork and imageUrl so the built
                            // playlist keeps them.
                            expander = new Playlist.PlaylistExpander(current_pl.id, current_pl.name);
                            String[] rawFileNames = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            if (expander != null) {
                                rawFileNames = res.getStringArray(filesResID);
                                titles = res.getStringArray(titlesResID);
                                descriptions = res.getStringArray(descriptionsResID);
                                trackTypes = res.getStringArray(trackTypesResID);
                                expander.author = current_pl.author;
                                expander.description = current_pl.description;
                                expander.artwork = current_pl.artwork;
                                expander.imageUrl = current_pl.imageUrl;
                                playlist = expander.expand(rawFileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                if (expander != null) {
                    // An expander cancelled during expand reports CANCELLED_EXPANDING even if
                    // build returned a playlist.
                    if (expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the previous current playlist, before the expanded one
                    // replaces it below.
                    AudioService.onPlaylistExpanded(current_pl);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the expanded broadcast on this same worker thread and
                    // sends its own saved or error broadcast.
                    if (saveAfterExpansion) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current when this intent is handled, including
                // the result of an earlier load or expansion in the queue.
                Playlist current_pl = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                savePlaylist(current_pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
     * expander of a request still being handled; the intent is then passed on and ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                // Stopping leads to onDestroy, which repeats the cancellation for any worker still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_EXPAND = "com.mivorio.dev341420.app748147.Audio272475.PlaylistManager.action.EXPAND";
}
