/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action (the prefix plus action.LOAD, action.EXPAND, action.SAVE or
 * action.CANCEL). Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so the static is...() helpers can read progress from any context, and reports
 * results to local broadcast receivers using actions under the same prefix. The loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE read as their input, so it must be set
 * first by a LOAD, an expansion or setCurrentPlaylist. CANCEL is acted on in onStartCommand, which
 * flags the running loader or expander while the worker thread is still busy.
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

public class Audio272833_PlaylistManager extends IntentService
{
    /**
     * Static so it outlives the service instance, which is destroyed once its queue drains; EXPAND
     * and SAVE read it, and a successful load or expansion replaces it.
     */
    private static Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change the loader's
     * state or cancel the expander while the worker thread uses them; the same loader field holds
     * the loader for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Broadcasts copy this value into their STATUS extra, so it must already hold the outcome when
     * they are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so once it is set, every later LOAD or EXPAND
     * handled by this same service instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio272833_PlaylistManager()
    {
        super("Audio272833_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, because that check applies
     * only to a positive max age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio272833_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads on the calling worker thread and returns the parsed playlist, or null when the loader
     * was cancelled or failed, the stored copy is too old, or the file is missing or unreadable;
     * after a cancel or failure the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis)
    {
        Playlist completedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading so the time spent loading is not counted in the playlist's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // If max age is elapsed, do not even try to load playlist
                    long age = now - loader.timestamp;
                    // Example: with a max age of 86400000 and a file stamped 90000000 ms before
                    // now, age is 90000000, which exceeds the limit, so the status becomes STALE
                    // and null is returned; a timestamp later than now gives a negative age and is
                    // also stale.
                    if ((maxAgeInMillis > 0) && ((age < 0) || (age > maxAgeInMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        completedPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(completedPlaylist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND, apart from other I/O failures, which
                // become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return completedPlaylist;
    }

    /**
     * Reads the persisted status, so callers need no running service instance; it returns UNKNOWN
     * when nothing has been stored, and valueOf requires the stored text to match a PlaylistStatus
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev341420.app748147.Audio272833.PlaylistManager", Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS"))
        {
            String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * it exactly.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev341420.app748147.Audio272833.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a new loader that wraps the playlist; a null playlist or a null or empty
     * filename fails at once with ERROR_SAVING and an error broadcast, and a successful save sends
     * PLAYLIST_SAVED carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // SAVING is set before writing so that onDestroy leaves the loader running until the
            // save finishes.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory status and persists it with a synchronous commit, so a getStatus call
     * made right after this returns the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev341420.app748147.Audio272833.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // Apply the edits!
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so each caller sets the failing status
     * first and then calls this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcast.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    // Set up the local broadcast manager used for all status broadcasts
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is in progress the loader is left to finish; otherwise a pending or running
     * loader is flagged CANCEL, and an active expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so within one service instance
     * a LOAD, an EXPAND and a SAVE never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                // LOADING is stored before the filename is checked, so status readers see that the
                // request has started.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to 86400000 ms, which is 24 hours; createLoadIntent
                // always supplies 0.
                final long maxAge = intent.getLongExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the input for later EXPAND and SAVE
                            // requests.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Reached when loadPlaylist returned null without a cancel; the STATUS
                        // extra then holds STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader failed.
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist; with none set it ends at once
                // with ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    Playlist completedPlaylist = null;
                    String playlistId = playlistToExpand.id;
                    // The four string-array resource ids come from extras and default to 0 when
                    // absent.
                    int filesArrayResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsArrayResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesArrayResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag set and a filename other than the
                    // empty string; a null filename still passes here and savePlaylist then
                    // rejects it.
                    boolean save = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received earlier stops the request before any expander is created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand == null)
                    {
                        completedPlaylist = null;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander takes the source playlist's id, name, description,
                            // author, image URL and artwork, then builds a new playlist from the
                            // four resource arrays.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descriptions = resources.getStringArray(descsArrayResId);
                                String[] audioTypes = resources.getStringArray(typesArrayResId);
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.artwork = playlistToExpand.artwork;

                                completedPlaylist = expander.expand(files, titles, descriptions, audioTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes priority over a built result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (completedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while currentPlaylist below
                        // is replaced by the newly built one.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (completedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = completedPlaylist;
                            broadcast.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", completedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save starts only after the EXPANDED broadcast, and its own status
                        // then replaces EXPANDED.
                        if (save)
                        {
                            savePlaylist(completedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // Saves whatever the static current playlist holds; savePlaylist reports an error
                // if it is null.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                ; // Do nothing, this is handled by onStartCommand and onDestroy
            }
        }
    }

    /**
     * Called on the main thread before the intent is queued, so a CANCEL can reach work already
     * running on the worker thread; stopSelf then requests that the service stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The super call still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
