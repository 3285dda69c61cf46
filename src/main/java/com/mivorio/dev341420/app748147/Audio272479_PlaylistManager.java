/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. LOAD reads a playlist file and keeps the
 * result in the static lastPlaylist. EXPAND builds a new playlist from lastPlaylist plus four
 * string-array resources, replaces lastPlaylist with it, and can then save it. SAVE writes
 * lastPlaylist to a file, so a LOAD or a setLastPlaylist call has to come before EXPAND or SAVE.
 * Every status change is also written to shared preferences, which lets other components poll it
 * through the static readStatus helpers, while CANCEL is acted on in onStartCommand on the main
 * thread.
 */
package com.mivorio.dev341420.app748147;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev341420.app748147.Playlist.PlaylistExpander;
import com.mivorio.dev341420.app748147.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272479_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.mivorio.dev341420.app748147.Audio272479.PlaylistManager."; 
	static final String EXTRA_PREFIX = "com.mivorio.dev341420.app748147.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";  
	static final String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";  
	static final String BROADCAST_PLAYLIST_SAVED= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";  
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; 
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; 
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String PREFERENCES_NAME = "com.mivorio.dev341420.app748147.Audio272479.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * In-memory copy of the persisted status; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand writes this, and only to true, so once set it stays set for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every intent this service handles: LOAD and EXPAND write it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Created on the worker thread but cancelled from the main thread in onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile PlaylistLoader loader;  
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager; 

	public Audio272479_PlaylistManager() {
		super("Audio272479_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio272479_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets a one-day limit instead.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, or on an I/O
	 * error; the status left behind tells these cases apart, except that a loader failure leaves
	 * it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) { 
			try {
				// The time is taken before loading starts, so the time spent loading does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename); 
				if ((loader.isCancelled()) ||
					(loader.hasFailed())) { 
					return playlist; 
				} else {
					long playlistAge = now - loader.timestamp; 
					// Example: now 10000, timestamp 4000, maximum 5000 gives an age of 6000, which
					// is too old, so the result is STALE and null. A timestamp later than now also
					// counts as stale.
					if ((maxPlaylistAge > 0) && ((playlistAge < 0) || (playlistAge > maxPlaylistAge))){
						// We have a playlist and it is stale
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// Only a playlist that passed the age check is read and handed to
						// AudioService.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND); 
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}  
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. Otherwise it maps the stored enum name
	 * back to its constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			} 
		} 
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLastPlaylist(Playlist p) {
		lastPlaylist = p;
	}

	/**
	 * Reports ERROR_SAVING, with an error broadcast, when the playlist is null, the filename is
	 * null or empty, or the save throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) &&
			(filename != null) && 
			(!"".equals(filename))) {
			// While the status is SAVING, onDestroy leaves the loader running, so a save is not
			// cut short.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistSavedIntent);
				} catch(IOException e) {
					e.printStackTrace();
				}
			}	
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} 
	}

	/**
	 * Uses commit rather than apply so the value is on disk before the worker goes on, and
	 * readStatus callers see the new state right away.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(PREF_STATUS, status.name());
				e.commit();	
			}
		}
	} 

	/**
	 * Sends the current status name, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading, and also as saving in isSaving, because an expand may end with
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override 
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy() {
		// Skipped during SAVING because the loader then holds the save in progress.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) &&
					((loader.isPending()) || (loader.isRunning()))) {
				loader.state = PlaylistLoader.LoadState.CANCEL;
			}
		}
		if ((expander != null) &&
				((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		Playlist playlist = null;
		String filename = null;
		long maxPlaylistAge;

		// Android can pass a null intent here, for example after the service is restarted.
		if (intent == null) {
			return;
		}
		action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) ||
				("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
			}
			playlist = loadPlaylist(filename, maxPlaylistAge);
			// Cancellation is checked before the result, so a cancelled load reports
			// CANCELLED_LOADING even if a playlist was read.
			if (cancelled ||
				((loader != null) && (loader.isCancelled())) ||
				((expander != null) && (expander.isCancelled()))) {
				// The load was cancelled 
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
			} else if (playlist != null) {
				if (playlist != null) {
					// Notify listeners that the playlist was loaded
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = playlist;
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
					broadcastManager.sendBroadcast(playlistLoadedIntent);	
				}
			} else {
				// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
				// the loader reported failure.
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			playlist = lastPlaylist;
			Playlist expandedPlaylist = null;
			boolean savePlaylist = false;
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
				// Each missing resource id extra defaults to 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename passes this test, and savePlaylist then reports ERROR_SAVING
				// for it.
				savePlaylist = (!"".equals(filename)) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before the expansion began stops here, before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlist.id);
					return;
				} else if (playlist != null) { 
					Resources res = this.getResources();
					if (res != null) { 
						expander = new PlaylistExpander(playlist.id, playlist.name);
						if (null != expander){
							String[] playlistItems = res.getStringArray(filesResId); 
							String[] titles = res.getStringArray(titlesResId); 
							String[] descriptions = res.getStringArray(descriptionsResId); 
							String[] trackTypes = res.getStringArray(trackTypesResId); 
							// Carry the source playlist's settings over to the expanded one
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							expandedPlaylist = expander.expand(playlistItems, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expansion takes precedence over any result that was built.
				if ((expander != null) &&
						(expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing lastPlaylist means a later SAVE writes the expanded playlist,
						// not the source.
						lastPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);	
					}
					// The save happens after the EXPANDED broadcast, so listeners see EXPANDED
					// first, then SAVED or an error.
					if (savePlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If nothing has been loaded, this is null and savePlaylist reports ERROR_SAVING.
			playlist = lastPlaylist;
			filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, while
			// onHandleIntent may still be busy with an earlier one. Flagging the loader and the
			// expander here is what lets a running job see the cancel.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCEL; 
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}


		// The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}


}
