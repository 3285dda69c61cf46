/*
 * An IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread, and reports each result as a local broadcast. The playlist being worked on is held in
 * the static currentPlaylist, so a load (or setCurrentPlaylist) must come before an expand or
 * save, which both read that field. Each step writes a PlaylistStatus to SharedPreferences, and
 * the static getStatus helpers read it back from any Context. A cancel request is acted on in
 * onStartCommand on the main thread, through the cancelled flag and the loader and expander fields
 * that the worker thread checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Service Actions include Load/Expand/Save.
 * Uses a local broadcast.
 *
 */
public class Audio272793_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by every extra key below, so a key is this value plus a suffix such as
	 * ".FILENAME".
	 */
	static public final String EXTRA_PREFIX = 	"com.mivorio.dev341420.app748147.PlaylistManager.extra";

	private static final String ACTION_LOAD = 	"com.mivorio.dev341420.app748147.Audio272793.PlaylistManager.action.LOAD";

	public static final String EXTRA_FILENAME = 			EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_PLAYLIST_ID =			EXTRA_PREFIX + ".PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = 	EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = 				EXTRA_PREFIX + ".STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";


	private static final String ACTION_EXPAND = 	"com.mivorio.dev341420.app748147.Audio272793.PlaylistManager.action.EXPAND";
	
	public static final String EXTRA_FILES_RES_ID =				EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =			EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =		EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =		EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";


	private static final String ACTION_SAVE = 	"com.mivorio.dev341420.app748147.Audio272793.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.mivorio.dev341420.app748147.Audio272793.PlaylistManager.action.CANCEL";

	/**
	 * Name of the SharedPreferences file that setStatus writes and getStatus reads.
	 */
	static private final String PREFS_NAME = 		"com.mivorio.dev341420.app748147.Audio272793.PlaylistManager";

	/**
	 * Static, so it outlives one service instance and stays readable through getCurrentPlaylist
	 * for as long as the process lives.
	 */
	static private Playlist currentPlaylist;
	
	static final public String BROADCAST_PREFIX = 				"com.mivorio.dev341420.app748147.Audio272793.PlaylistManager.broadcast";
	static final public String BROADCAST_PLAYLIST_LOADED =		BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	static final public String BROADCAST_PLAYLIST_NOT_LOADED =	BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	static final public String BROADCAST_PLAYLIST_EXPANDED =	BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	static final public String BROADCAST_PLAYLIST_SAVED = 		BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	static final public String BROADCAST_PLAYLIST_ERROR = 		BROADCAST_PREFIX + ".ERROR";

	/**
	 * Set in onCreate, so broadcasts can only be sent after the service has been created.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread; nothing here resets cancelled to false once it is set.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio272793_PlaylistManager() {
		super("Audio272793_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    /**
     * Convenience method for creating a load intent.
     *
     * @see Context#startService(Intent)
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent: the action is routed to this class only.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio272793_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
        // this extra gets 86400000 ms (24 hours) as its default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 
				Playlist playlist = null;
				Intent bcastIntent;
		        // A null or empty filename never reaches the loader; it ends with ERROR_LOADING
		        // and an error broadcast.
		        if (filename == null || "".equals(filename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        	return;
				} else {
					playlist = loadPlaylist(filename, maxAge);
				}
		        
				// Checked after load returns, so a cancel that arrives mid-load throws the result
				// away; && binds tighter than ||, so this tests three separate cancel sources.
				if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, and also LOADING when
				// the loader failed without throwing; the status name in the broadcast tells these
				// apart.
				if (playlist == null) {
					bcastIntent = new Intent();
			        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
			        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
			        bcastIntent.putExtra(EXTRA_STATUS, status.name());
			        bcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bcastIntent);
				} else {
					if (playlist != null) {
						// notify UI of successfully loaded playlist
				        bcastIntent = new Intent();
				        bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED); 
				        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
				        // Set before the broadcast so a receiver that calls getCurrentPlaylist
				        // sees the new playlist.
				        setCurrentPlaylist(playlist);
				        bcastIntent.putExtra(EXTRA_FILENAME, filename);
				        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier load, not on anything carried
				// in this intent.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistid = playlist.id;
				// Each id defaults to 0 when absent, and all four are passed to
				// Resources.getStringArray below, so the caller must supply valid string-array
				// ids.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is skipped for an empty filename; a null filename still passes this test,
				// and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				Playlist expandedPlaylist = null;
		        if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
		        } else if (playlist != null) {
		        	Resources r = getResources();
		        	if (r != null) {
			        	// Kept in a field so onStartCommand and onDestroy can cancel it while
			        	// expand runs.
			        	this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			    		if (this.expander != null) {
			    			String[] files = r.getStringArray(filesResourceId);
			    			String[] titles = r.getStringArray(titlesResourceId);
			    			String[] descriptions = r.getStringArray(descriptionsResourceId);
			    			String[] trackTypes = r.getStringArray(trackTypesResourceId);
			    			// The expander is given only the track arrays, so the playlist-level
			    			// metadata is copied over from the loaded playlist.
			    			expander.author = playlist.author;
			    			expander.artwork = playlist.artwork;
			    			expander.description = playlist.description;
			    			expander.imageUrl = playlist.imageUrl;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			    		}
		        	}
		        }

				// A cancel that lands during expand discards the result even if build returned a
				// playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistid);
					return;
				}
				
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistid);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expansion; currentPlaylist
					// is swapped for the expanded one just below.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						// notify UI of expanded playlist
				        Intent bcastIntent = new Intent();
				        bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
				        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
				        setCurrentPlaylist(expandedPlaylist);
				        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(bcastIntent);
					}
					// Runs on the same worker thread after the expanded broadcast, and
					// savePlaylist sends its own saved or error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING
				// inside savePlaylist.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * set cancel flag and cancel both loader and expander
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so the flags are set even while
			// a long load or expand is running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					// The loader is cancelled by setting its state directly; the loader has to
					// notice that state for the cancel to take effect.
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}
				if (this.expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so a cancel intent later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress is left to
		// finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so once this returns getStatus in another component sees the
	 * new value; mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	
	/**
	 * Returns UNKNOWN when no status has been written yet, for example before the first request.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	/**
	 * SAVING does not count here; isSavingOrExpanding is the check that covers saves.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param playlist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Each ACTION_ constant is this prefix followed by "action." and the action name, for example
	 * "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev341420.app748147.Audio272793.PlaylistManager.";
	}
	
	/**
	 * Returns the playlist only if it loaded without cancel or failure and its age passes the
	 * check; otherwise it returns null with the status saying why.
	 */
	private Playlist loadPlaylist(String filename, long expirationPeriod) {
		Playlist playlist = null;
		long expirationMillis;
		// Stored in the field so a cancel in onStartCommand can reach this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before load, so the time that load takes is not counted toward the
				// playlist's age.
				expirationMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// if expirationPeriod is zero, ignore timestamp
					expirationMillis = expirationMillis - loader.timestamp;
					// Example: with a period of 86400000 and an age of 90000000 ms, the playlist
					// is STALE and null is returned; a negative age (timestamp in the future) is
					// also STALE, and a period of 0 always reads the playlist.
					if (expirationPeriod > 0 && (expirationMillis < 0 || expirationMillis > expirationPeriod)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		Intent bcastIntent;
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this save loader; the SAVING status
			// keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// notify UI of successfully saved playlist
					bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Carries the current status name so receivers learn which step failed; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
        if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(bcastIntent);
	}

}
