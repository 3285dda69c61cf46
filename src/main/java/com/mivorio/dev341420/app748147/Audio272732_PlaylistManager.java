/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Progress goes through setStatus into both a
 * volatile field and private SharedPreferences, so the static helpers can read it from any
 * ContextWrapper without a service instance. The playlist from the last successful load or expand
 * sits in the static lastPlaylist, and EXPAND and SAVE work on it, so it must be set first by a
 * LOAD or setLastPlaylist. CANCEL is caught in onStartCommand on the main thread, where it sets a
 * flag and cancels the current loader and expander; onHandleIntent checks these after its work.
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

public class Audio272732_PlaylistManager extends IntentService {

	/**
	 * Request actions that onHandleIntent dispatches on; CANCEL does its work in onStartCommand
	 * before the intent is queued.
	 */
	private static final String ACTION_LOAD = 
		"com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = 
		"com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = 
		"com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = 
		"com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.action.CANCEL";

	/**
	 * Result actions, sent only through LocalBroadcastManager, so only receivers in this process
	 * get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
    	"com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String ACTION_PLAYLIST_NOT_LOADED =
    	"com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		
	private static final String ACTION_PLAYLIST_EXPANDED =
    	"com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED =
    	"com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR = 
		"com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.broadcast.ERROR";

	/**
	 * This preferences file holds a single key, PREF_STATUS, whose value is a PlaylistStatus name,
	 * so the status outlives the service instance.
	 */
	private static final String PREF_NAME = "com.mivorio.dev341420.app748147.Audio272732.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	// Extra fields passed to onHandleIntent via the Intent object

	private static final String EXTRA_FILENAME =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extra fields passed out to listeners via broadcast Intents

	private static final String EXTRA_STATUS =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static so the playlist carries over between LOAD, EXPAND and SAVE even though each runs on
	 * whatever service instance is alive at the time.
	 */
	private static Playlist lastPlaylist = null;

    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set in onCreate and used for every result broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio272732_PlaylistManager() {
        super("Audio272732_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio272732_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check; without this extra, onHandleIntent falls
        // back to 86400000 ms (24 hours).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No expiry
        return intent;
    }

    /**
     * Returns null when the load is cancelled or fails, or when the playlist is stale, not found
     * or unreadable. Cancel and failure leave the status as LOADING, and the caller handles them.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the time spent loading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                // a positive max age rejects playlists saved too long ago or in the future
                long difference = now - loader.timestamp;
                // Example: with maxAge 86400000 and a timestamp from two days ago, the difference
                // is 172800000, which is too large, so the playlist is STALE. A timestamp in the
                // future gives a negative difference and is also STALE.
                if (maxAgeMillis > 0L && (difference < 0L || difference > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    pl = null;
                }
                else {
                    pl = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(pl);
                }
            } 
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }						
        return pl;
    }

    /**
     * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_STATUS, s.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise valueOf turns back the name that
     * setStatus wrote.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Every ACTION_ string begins with this prefix, but the EXTRA_ keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev341420.app748147.Audio272732.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist pl) {
        lastPlaylist = pl;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These predicates read the persisted status, so they report the last committed value even
     * when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    /**
     * An invalid playlist or filename skips straight to the error path. On success it broadcasts
     * SAVED with the filename and returns early, so the lines after the try are reached only on
     * bad input or an IOException.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one wrapping pl. Because the status is SAVING,
            // onDestroy leaves this loader uncancelled.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Puts the current status name into the broadcast so receivers can tell which operation
     * failed; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // Pending or running loads and expansions are cancelled when the service is torn down, but
        // a loader is left alone while saving.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra the default is 86400000 ms; createLoadIntent always
				// supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist pl = null;
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist was read.
					if ((cancelled == true) || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null) {
						if (pl != null) {
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist is set before the broadcast, so receivers calling
							// getLastPlaylist see the new playlist.
							lastPlaylist = pl;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(intent2);
						}
					}
					else {
						// EXTRA_STATUS here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
						// when the loader failed or was cancelled without throwing.
						Intent intent2 = new Intent();
						intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					}
				}
				else {
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				Playlist toExpand, result = null;
				String id = null, filename = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the last loaded playlist; if there is none, the outer else
				// sends ERROR_EXPANDING with no id.
				toExpand = getLastPlaylist();
				if (toExpand != null) {
					id = toExpand.id;
					// Callers must supply all four string-array resource ids; each one defaults to
					// 0 if it is missing.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A CANCEL that came in before this point stops the work before an expander is
					// built.
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}
					else if (toExpand != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it during expand(). It copies the source playlist's metadata.
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r.getStringArray(descsId);
								String[] types = r.getStringArray(typesId);
								expander.description = toExpand.description;
								expander.artwork = toExpand.artwork;
								expander.author = toExpand.author;
								expander.imageUrl = toExpand.imageUrl;
								result = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Cancellation wins over a non-null result, as in LOAD.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the source playlist toExpand, not the expanded result.
						AudioService.onPlaylistExpanded(toExpand);
						if (result != null) {
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist is replaced by the expanded playlist, so a later SAVE
							// or EXPAND works on it.
							lastPlaylist = result;
							intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(intent2);
						}
						if (save) {
							// Saving happens after the EXPANDED broadcast, so the status then
							// moves on to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(result, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null lastPlaylist makes savePlaylist report ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}			
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
