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
 * IntentService handles one intent at a time on a worker thread. The status is mirrored into
 * shared preferences so other components can poll it through readStatus without binding to the
 * service.
 */
public class Audio272817_PlaylistManager extends IntentService {
	
	// Service action started to load playlist
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	// Service action started to expand playlist
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND"; 
	// Broadcast action fired when playlist successfully loaded
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED"; 
	// Broadcast action fired when playlist not loaded
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; 
	// Broadcast action fired when playlist successfully expanded
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; 
	// Broadcast action fired when a load, expand or save operation fails
	private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	
	// Action started to save a new file
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	// Action broadcast when file saved
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Action started to cancel any load or expand operation and stop the service
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// File name of the playlist to load or save
	private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME";
	// Optional maximum age of the loaded playlist; older playlists are reported as stale
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Status at failure of load/expand operation
	private static final String EXTRA_STATUS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS";
	// Identifier of current playlist
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID";
	
	// Save the playlist file after expanding (StartService intent only)
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// StartService intent only, used to identify the string resource arrays which get translated to playlist items
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Most recently loaded playlist
	private static com.mivorio.dev341420.app748147.Playlist currentPlaylist = null;
		
	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Used to send local broadcasts
	private LocalBroadcastManager broadcaster;
	
	// Assists us with playlist loading and saving
	private volatile com.mivorio.dev341420.app748147.Playlist.PlaylistLoader loader;
	// Assists us with playlist expansion
	private volatile com.mivorio.dev341420.app748147.Playlist.PlaylistExpander expander;
	// Set this to cancel all processing
	private volatile boolean cancelled; 	

	// This name is used for internal purposes to this class.
	private static final String INFO_SHARED_PREFS_NAME = "com.mivorio.dev341420.app748147.Audio272817.PlaylistManager";
	
	// Preferences key under which the current status is stored.
	private static final String STATUS_KEY = "STATUS";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Creates an intent to load a playlist
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = null;

		intent = new Intent(ACTION_LOAD, null, ctx, Audio272817_PlaylistManager.class);
		intent.putExtra(Audio272817_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio272817_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // parameter 0 means always load, Values > 0 are max number of milliseconds to keep old file
		
		return intent;
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save status so the other parts of the app know if we are loading.
		SharedPreferences prefs = getSharedPreferences(INFO_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Return true if this process is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		boolean result = (status == PlaylistStatus.EXPANDING);
		return result;
	}

	/**
	 * Returns true if this process is loading a playlist
	 */
	static boolean isLoading(ContextWrapper ctx) {
		boolean result = false;
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here, and also as saving in isSaving, because an expand may
		// end in a save.
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	/** Returns true if this process is saving a playlist */
	static boolean isSaving(ContextWrapper ctx) {
		boolean result = false;
		PlaylistStatus status = readStatus(ctx);
		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	/** Common prefix for actions */
	public static String getActionPrefix() {
		return "com.mivorio.dev341420.app748147.Audio272817.PlaylistManager.";
	}

	/**
	 * Reads the status
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(INFO_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// valueOf throws if the stored string is not a PlaylistStatus name. Only setStatus
			// writes this key, always with status.name().
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public Audio272817_PlaylistManager() {
		super("Audio272817_PlaylistManager");
	}

    @Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed. Loads and
		// expands are.
		if (status != PlaylistStatus.SAVING  && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// callers can start this service and send an optional message to cancel
		// any current operation and stop the service when work is done.
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelled = true;
	    	if (loader != null) {
		    	loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
	    	}
	    	if (expander != null) {
		    	expander.cancel();
	    	}
	    	stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 1000*60*60*24 = 86,400,000 ms (24
				// hours). createLoadIntent always passes 0, which disables the age check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				// A null or empty name fails at once with ERROR_LOADING. A null name is left out
				// of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// A loaded playlist is thrown away if any of the three cancel signals is set,
					// even when the load succeeded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							// set this as the new current playlist and broadcast the news.
							broadcastPlaylistLoaded(loadedPlaylist, filename);
						} else {
							// The broadcast carries whatever status loadPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING if the loader stopped without
							// an exception.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read the static field once so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through the expand.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String expandedPlaylistId = "";
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /* filename */, null /* playlistid */);
				} else {
					expandedPlaylistId = playlist.id;

					// A missing extra yields 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off. A null name still allows the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = ("".equals(expandedFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					String[] filenames = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id /* playlist ID */);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								filenames = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								// Copy the source metadata so the expanded playlist keeps its
								// date, image and repeat policy.
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expand is never
					// reported as expanded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /* filename */, expandedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// This replaces currentPlaylist. The save below uses expandedPlaylist
						// directly.
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, expandedFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null /* filename */, expandedPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING before work starts stops onDestroy from cancelling this save's
				// loader.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}	
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// If the age of the file that we loaded exceeds the max age allowed,
					// report it as stale instead of using it.
					long fileAge = now - loader.timestamp;
					// Example: max age 3,600,000 ms (1 hour) and a file stamped 2 hours ago give
					// fileAge 7,200,000, which is stale. A timestamp in the future (negative age)
					// is also stale.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this catch has to come before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every failure path (null playlist, null or empty name, IOException) falls through to the
	 * ERROR_SAVING broadcast. Only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);				
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename /* filename */, null);
	}
	
	/**
	 * Called to broadcast status when playlist loaded
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);			
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();		
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		// The status is read when the broadcast is sent, not when the failure happened.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Called to broadcast status when playlist expanded
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistid) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when non-null, so receivers must handle either
		// being absent.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistid != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		}
		broadcaster.sendBroadcast(intent);
	}
}
