/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file into the static current playlist. EXPAND rebuilds the current playlist from
 * string-array resources named in the intent. SAVE writes the current playlist to a file. Each
 * step records its PlaylistStatus in a volatile field and in private shared preferences, so other
 * components can poll it through the static readStatus helpers. Results reach listeners as local
 * broadcasts whose actions share the action prefix, while CANCEL is caught on the main thread in
 * onStartCommand and flags the running loader or expander.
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

public class Audio272832_PlaylistManager extends IntentService {
    /**
     * Every action, every broadcast action and the preferences file name are built from this
     * string, so changing it means a status stored under the old name is no longer read.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev341420.app748147.Audio272832.PlaylistManager.";
    }

    /**
     * Holds the last value written by setStatus; broadcastError and the not-loaded broadcast read
     * its name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance that IntentService stops once its queue is
     * empty; EXPAND and SAVE work on whatever LOAD or a setCurrentPlaylist caller left here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread and set its state to
     * CANCEL while onHandleIntent uses it on the worker thread, for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader preparer;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never reset, so any LOAD or EXPAND handled later by this same instance is
     * also reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio272832_PlaylistManager ()
    {
        super("Audio272832_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist skip its age check, so the stored playlist is accepted
     * however old it is.
     */
    static Intent newLoadIntent (Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio272832_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * young enough. Otherwise it returns null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left at LOADING when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist (String filename, long maxAge)
    {
        preparer = new Playlist.PlaylistLoader();
        Playlist playlist=null;
        if (preparer != null)
        {
            PlaylistStatus errorStatus = null;
            try
            {
                // Captured before the load, so the age is measured against the moment loading
                // began.
                long now = System.currentTimeMillis();
                preparer.load(this, filename);
                if (!preparer.isCancelled() && !preparer.hasFailed())
                {
                    long diff = now - preparer.timestamp;
                    // With maxAge 86400000 and a timestamp 90000000 ms before now, diff exceeds
                    // maxAge and the file is STALE. A negative diff, meaning a timestamp in the
                    // future, is also stale.
                    if (maxAge > 0l && (diff < 0l || diff > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = preparer.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent makes this playlist current, so
                    // at this point getCurrentPlaylist still returns the previous one.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException ex)
            {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass; in the other order the code would not compile.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null)
                setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus readStatus (ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file is named after the action prefix without its trailing dot
        SharedPreferences settings = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * The status comes from preferences rather than from a running instance, so it reflects the
     * last step recorded even after the service has stopped.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding (ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    /**
     * Saves only when the playlist is non-null and the filename is non-empty. On success it sets
     * SAVED and broadcasts PLAYLIST_SAVED with the filename. A bad argument or an IOException sets
     * ERROR_SAVING and broadcasts an error instead.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        boolean failed = false;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader while the status is SAVING means onDestroy leaves this
            // save running rather than cancelling it.
            preparer = new Playlist.PlaylistLoader(playlist);
            if (preparer != null)
            {
                try
                {
                    preparer.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistSavedIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    failed = true;
                }
            }

        }
        else
            failed = true;
        if (failed)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences file together, using the same file name as readStatus
     * so both sides agree.
     */
    private void setStatus (PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is on disk before the next step runs
                // or another component polls it.
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts always carry the current status name, which tells receivers which step
     * failed; the filename and playlist id are added only when non-null.
     */
    private void broadcastError (String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            errorIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        // Created here because every broadcast helper runs later, from onHandleIntent on the
        // worker thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy ()
    {
        // A save in progress is left to finish, while a load or an expansion that is still running
        // or pending is cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (preparer != null)
            {
                if ( preparer.isRunning() || preparer.isPending())
                    preparer.state = Playlist.PlaylistLoader.LoadState.CANCEL;
            }
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
        // waiting behind the current work. The intent is still passed on to onHandleIntent, which
        // ignores it.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                cancelled = true;
                if (preparer != null)
                    preparer.state = Playlist.PlaylistLoader.LoadState.CANCEL;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                // LOADING is recorded first, so pollers see the load before the file is touched.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
                // Without this extra the max age defaults to 24 * 60 * 60000 = 86400000 ms, one
                // day; newLoadIntent always sets it to 0.
                final long maxAge = intent.getLongExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60000l);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading, so a load that finished before CANCEL arrived is still
                // reported as cancelled and never made current.
                if (cancelled || (preparer != null && preparer.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast is sent, so receivers that
                    // call getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    playlistLoadedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
                    playlistLoadedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
                else
                {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn the reason from the status name, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    playlistNotLoadedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", this.status.name());
                    playlistNotLoadedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                Playlist playlist;
                boolean saveAfterExpanding = false;
                String filename = null;
                // Expansion always starts from the static current playlist; the intent supplies
                // only resource ids, a filename and the save flag.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null)
                    playlistId = playlist.id;
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String[] files;
                final String[] titles;
                final String[] descriptions;
                final String[] trackTypes;
                // Each id must name a string-array resource. A missing extra yields 0, which
                // getStringArray rejects with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
                // A null filename also passes this check, and a requested save then ends in
                // ERROR_SAVING inside savePlaylist.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    playlist = null;
                    return;
                }
                if (playlist != null)
                {
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // The expander starts from the current playlist's id and name and copies
                        // its description, author, artwork and image URL before building a new
                        // playlist from the four arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null)
                        {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = playlist.description;
                            expander.author = playlist.author;

                            expander.artwork = playlist.artwork;
                            expander.imageUrl = playlist.imageUrl;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                }
                // Checked after expand because CANCEL can arrive from the main thread while expand
                // is running.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives getCurrentPlaylist, which is still the playlist from
                    // before expansion; the expanded one becomes current only below.
                    AudioService.onPlaylistExpanded(getCurrentPlaylist());

                    if (playlist != null)
                    {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        playlistExpandedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // The save runs after the expanded playlist is current and broadcast, so a
                    // failed save only changes the status to ERROR_SAVING and leaves the expanded
                    // playlist in place.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // SAVING is set before savePlaylist so that onDestroy spares the save; with no
                // current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
