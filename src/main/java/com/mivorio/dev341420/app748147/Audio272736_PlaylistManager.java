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
 * Handles one intent at a time on a worker thread, while onStartCommand runs on the main thread.
 * That is why the fields shared between them are volatile.
 */
public class Audio272736_PlaylistManager extends IntentService
{
    /** The current playlist. */
    private static Playlist currentPlaylist = null;

    /** Playlist expansion task. */
    private volatile Playlist.PlaylistExpander expander;

    /** Playlist loader. */
    private volatile Playlist.PlaylistLoader loader;

    /** Has the current loading/expanding operation been cancelled. */
    private volatile boolean cancelled;

    /** Current status of the playlist manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Local broadcast manager used to send the manager's broadcasts. */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Creates the playlist manager service.
     */
    public Audio272736_PlaylistManager()
    {
        super("Audio272736_PlaylistManager");
    }

    /**
     * Creates an Intent that will cause the manager to load the specified
     * playlist.
     * @param context the application context.
     * @param filename the playlist filename.
     * @return the new Intent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The max age of 0 makes loadPlaylist skip the age check. The one-day default in
        // onHandleIntent applies only when this extra is absent.
        Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.action.LOAD", null,
                                   context,
                                   Audio272736_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the age check.
        intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        0L);
      
        return intent;
    }

    /**
     * Loads a playlist from a file.
     * @param filename the playlist filename.
     * @param maxAge the maximum acceptible age of a playlist (in
     * milliseconds), or 0 or less for no limit.
     * @return the loaded playlist on success, else null.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
      
        if (loader != null)
        {
            try
            {
                // The time is taken before open, so time spent opening does not add to the age.
                long startAgeMillis = System.currentTimeMillis();
                loader.load(this, filename);
        
                // On cancel or error the playlist stays null and no status is set here, so the
                // caller's LOADING status remains.
                boolean loadFailed = loader.isCancelled() || loader.hasFailed();
                if (!loadFailed)
                {
                    // Example: with maxAge 86400000 and a file modified 90000000 ms before the
                    // start time, age exceeds the limit, so the result is STALE. A negative age,
                    // meaning a modification time in the future, is also stale when a limit is
                    // set.
                    long age = startAgeMillis - loader.timestamp;
        
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified before currentPlaylist is replaced and before
                        // PLAYLIST_LOADED is broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Must stay ahead of the IOException catch, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);        
            }
        }

        return playlist;
    }

    /**
     * Reads the playlist manager status from the preferences.
     * The playlist managers status is stored in a shared preference so that
     * other classes can read it without having to query the playlist manager
     * service.
     * @param context the application context.
     * @return the current playlist manager status.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(
                                                "com.mivorio.dev341420.app748147.Audio272736.PlaylistManager",
                                                Context.MODE_PRIVATE);
        
        // With no stored value, the result stays UNKNOWN.
        if ((pref != null) && (pref.contains("STATUS")))
        {
            String status = pref.getString("STATUS",
                                           PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text no longer names a
            // constant, for example after a constant is renamed.
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    /**
     * Gets the prefix used by the playlist manager for all intents and
     * broadcasts.
     * @return the prefix.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     * @param newPlaylist the new playlist.
     */
    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    /**
     * Saves the current playlist to disk.
     * @param playlist the playlist to be saved.
     * @param filename the path to where the playlist should be saved.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // The error broadcast omits the filename extra when the filename is null.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader means a CANCEL or onDestroy arriving now targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
      
                    Intent localIntent = new Intent();
                    localIntent.setAction(
                                 "com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
                                         filename);
                    broadcaster.sendBroadcast(localIntent);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the current status of the playlist manager.
     * The status is also persisted to the preferences so that other
     * classes can read it.
     * @param theStatus the new status.
     */
    private void setStatus(PlaylistStatus theStatus)
    {
        status = theStatus;

        SharedPreferences pref = getSharedPreferences(
                                             "com.mivorio.dev341420.app748147.Audio272736.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor prefsEditor = pref.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS",
                                      theStatus.name());
                // commit writes synchronously, so readStatus in other classes sees the new value
                // as soon as this returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error via a local broadcast intent.
     * @param filename the playlist filename or null if no filename is relevant.
     * @param playlistId the playlist ID or null if no playlist ID is relevant.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read from the field, so callers must call setStatus before
        // broadcastError.
        localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID",
                                 playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Gets the current playlist.
     * @return the playlist or null.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Is the playlist manager currently expanding a playlist.
     * @param context the application context.
     * @return true if currently expanding, else false.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist manager currently loading a playlist.
     * @param context the application context.
     * @return true if currently loading, else false.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading, and in isSaving also as saving, because an expand may save
        // afterwards.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the playlist manager currently saving a playlist.
     * @param context the application context.
     * @return true if currently saving, else false.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when the service is first created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set up the local broadcast manager used to send status broadcasts.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * The system calls this to perform work for each Intent that it receives.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
          
            if ("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is set before the filename is checked, so readers see LOADING even for a
                // request that is rejected at once.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAge = intent.getLongExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                  86400000L);
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
            
                    // Cancellation takes priority over any result. The expander is left over from
                    // any earlier EXPAND in this instance, so its cancelled state also counts
                    // here.
                    if ((cancelled)
                          || ((loader != null) && (loader.isCancelled()))
                          || ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // The STATUS extra says why loading failed: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader reported an error without
                        // throwing.
                        Intent localIntent = new Intent();
                        localIntent.setAction(
                              "com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS",
                                             status.name());
                        localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
                                             filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(
                                             "com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            Audio272736_PlaylistManager.currentPlaylist = playlist;

                            localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
                                                 filename);
                            localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID",
                                                 playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // This local copy shadows the static field. Later assignments use the
                // class-qualified name.
                Playlist currentPlaylist = Audio272736_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    Playlist playlist = null;
                    // The id is kept for error broadcasts.
                    String savePlaylistId = currentPlaylist.id;
                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = "".equals(filename) ?false
                                        :intent.getBooleanExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.name);
                
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);

                                String[] titles = resources.getStringArray(titlesResId);
                      
                                String[] descriptions = resources.getStringArray(descResId);

                                String[] types = resources.getStringArray(typesResId);

                                // The expander starts from the current playlist's tracks, then the
                                // arrays from resources are passed to addTracks.
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;

                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
            
                    // A cancel during expansion wins over a built playlist.
                    if ((expander != null)
                        && ((expander.isCancelled()))
                      )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savePlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called with the playlist as it was before expanding, and before the
                        // static field is replaced.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(
                                  "com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio272736_PlaylistManager.currentPlaylist = playlist;

                            localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID",
                                                    playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
              
                        if (saveAfter)
                        {
                            // Saving happens after the EXPANDED broadcast. Status then moves to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, savePlaylistId);        
                    }
                }
            }
            else if ("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing filename ends in ERROR_SAVING and an ERROR
                // broadcast.
                savePlaylist(Audio272736_PlaylistManager.currentPlaylist, filename);
            }
            else if ("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.action.CANCEL".equals(action))
            {
                // Nothing, cancel requests are handled in onStartCommand.
            }
        }
    }

    /**
     * The system calls this method when the service is started with a call
     * to Context.startService().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        /*
         * Cancel requests are handled here as soon as they arrive, rather
         * than being queued for onHandleIntent, so that a running
         * load/expand process can be stopped.
         */
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app748147.Audio272736.PlaylistManager.action.CANCEL".equals(action))
            {
                // The worker thread checks these flags after loadPlaylist and after expanding, so
                // they must be set before stopSelf.
                cancelled = true;
                if (loader != null)
                {
                    // The loader is cancelled through its state field. loadPlaylist then sees
                    // isCancelled() after open returns.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
                }

                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The super call still queues the CANCEL intent, and onHandleIntent ignores it there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called by the system when the service is no longer needed and is
     * being destroyed.
     */
    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left running, so a save in progress finishes
        // writing the file.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if ((loader.isRunning()) || (loader.isPending()))
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
                }
            }
        }
        
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
        {
            expander.cancel();
        }

        super.onDestroy();
    }
}
