/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through the static getStatus helpers. Each outcome goes out as a local broadcast carrying the
 * file name, playlist id or status. A successful load or expansion replaces the process-wide
 * current playlist, which a later expand or save then reads. The shared loader and expander fields
 * let onDestroy and a cancel request stop work in progress.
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

public class Audio272820_PlaylistManager extends IntentService {
	
	// Intent action keys
	private static final String PREFIX = Audio272820_PlaylistManager.getActionPrefix();
	/**
	 * PREFIX must stay declared above every constant built from it: static fields initialize in
	 * textual order, so a constant placed before it would read null and become "nullaction.LOAD".
	 */
	public static final String ACTION_LOAD   = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE   = PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	// Intent extra keys
	private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app748147.PlaylistManager.";
	public static final String EXTRA_FILENAME                    = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * These four carry resource ids of string arrays read during ACTION_EXPAND; a missing extra
	 * reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID                = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID               = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID         = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID          = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Holds PlaylistStatus.name() of the status at the moment an error or not-loaded broadcast is
	 * sent.
	 */
	public static final String EXTRA_STATUS                      = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID                 = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * A long in milliseconds; 0 or less turns off the staleness check in loadPlaylist, while a
	 * load intent without it gets one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS           = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Honoured only by ACTION_EXPAND, and only when the file name extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING        = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Status persistence
	private static final String PREFS_NAME       = "com.mivorio.dev341420.app748147.Audio272820.PlaylistManager";
	/**
	 * Single key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel work; loader serves both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader   loader   = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Max age 0 means the playlist is read however old its stored timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio272820_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME,          filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}
	// Playlist Load
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) { 
		// Returns null on cancel, failure, staleness or a missing or unreadable file; only the
		// last three set a status here, so after a cancel or failure the status stays LOADING as
		// set by the caller.
		Playlist playlist    = null;
		loader               = new Playlist.PlaylistLoader();
		if (loader != null) {			
			try {
				// start is taken before loading so the age compares the stored timestamp with the
				// moment of the request.
				long start = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) 
					return playlist;
				long age = start - loader.timestamp;
				// A negative age means the stored timestamp lies after start. Example:
				// maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before start give age
				// 90,000,000, which exceeds the limit, so the status becomes STALE and null is
				// returned.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist here, before the caller stores it as current
				// and broadcasts ACTION_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				playlist = null;
				// FileNotFoundException is caught before IOException because it is a subclass;
				// reversing the two catch blocks would not compile.
				this.setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}
	
	// Playlist Expand
	public static final String ACTION_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// Errors
	public static final String ACTION_ERROR    = PREFIX + "broadcast.ERROR";

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN when nothing has been stored yet; a stored name is turned back into a
		// constant with valueOf, so it must match a PlaylistStatus constant name as written by
		// setStatus.
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING; 
	}
	/**
	 * Each helper reads the stored status once, so both comparisons test the same value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING; 
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING; 
	}
	public Audio272820_PlaylistManager() {
		// The class simple name becomes the name of the worker thread.
		super(Audio272820_PlaylistManager.class.getSimpleName());
	}
	public static String getActionPrefix() {
		return "com.mivorio.dev341420.app748147.Audio272820.PlaylistManager.";
	}

	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel request and never cleared here, so once set, every later load or expand
	 * handled by this instance reports a cancel.
	 */
	private volatile boolean            cancelled  = false;
	/**
	 * Mirrors the last setStatus call so broadcasts and onDestroy can read it without touching
	 * preferences.
	 */
	private volatile PlaylistStatus status     = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance and is shared with callers in the same
	 * process through the accessors below.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	// Setters
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	// Playlist Load
	public  static final String ACTION_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
	public  static final String ACTION_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	
	// Playlist Save
	public static final String ACTION_SAVED    = PREFIX + "broadcast.PLAYLIST_SAVED";
	private void savePlaylist(Playlist playlist, String fileName) {
		// Null or empty input is reported as ERROR_SAVING with an error broadcast, and nothing is
		// written.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;	
		}
		this.setStatus(PlaylistStatus.SAVING); // Indicate saving in progress while writing to file
		// Replacing loader lets a cancel request reach the saving loader, while onDestroy leaves
		// it running as long as the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist); // new loader with current playlist for saving
		if (loader == null) return; // Shouldn't happen, but just in case...
		// Cleared only when save returns without an IOException, so any other path keeps the error
		// outcome.
		boolean errorLoading = true;
		try {
			loader.save(this, fileName);
			errorLoading = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (errorLoading) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// Success ends with SAVED and an ACTION_SAVED broadcast naming the file.
		this.setStatus(PlaylistStatus.SAVED);
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audio272820_PlaylistManager.ACTION_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    	broadcaster.sendBroadcast(broadcastIntent);		
	}
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first for readers in this instance; commit() writes synchronously,
		// so a getStatus call made after this returns already sees the new value.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * The status extra is read from the field, so callers set the failing status before calling;
	 * file name and playlist id are added only when given.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audio272820_PlaylistManager.ACTION_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (fileName   != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistID != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    	broadcaster.sendBroadcast(broadcastIntent);		
	}
	
	// Service Lifecycle methods:
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and the service lifecycle runs onCreate
		// before any intent is handled, so it is set before use.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// If saving, don't cancel, just let it finish, otherwise cancel any loading or expanding
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
		}
		// The expander is cancelled whatever the status, as long as it is running or pending.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			String filename =  intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAgeMs   =  intent.getLongExtra(  EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
			// The status is already LOADING here, so an empty or missing name moves it to
			// ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;	
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMs);
			// Cancellation is checked before the result, so a cancelled load reports
			// CANCELLED_LOADING rather than NOT_LOADED, even when a playlist came back.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}				
			// A null result carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
			// ERROR_LOADING, so receivers can tell why.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction(ACTION_NOT_LOADED);
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            	broadcaster.sendBroadcast(broadcastIntent);
            	return;	
			}
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
	        	broadcastIntent.setAction(ACTION_LOADED);
	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	// The loaded playlist becomes current before the broadcast goes out, so receivers
	        	// that call getCurrentPlaylist get it.
	        	setCurrentPlaylist(playlist);
	        	broadcastIntent.putExtra(EXTRA_FILENAME,    filename);
	        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        	broadcaster.sendBroadcast(broadcastIntent);		
			}
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Get the playlist to expand
			Playlist playlist = getCurrentPlaylist(); 	
			if (playlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;					
			}
			String playlistID = playlist.id;
	    	int filesResID        = intent.getIntExtra(   EXTRA_FILES_RES_ID,   0);
	    	int titlesResID       = intent.getIntExtra(   EXTRA_TITLES_RES_ID,  0);
	    	int descriptionsResID = intent.getIntExtra(   EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	int trackTypesResID   = intent.getIntExtra(   EXTRA_TRACK_TYPES_RES_ID, 0);
	    	String fileName       = intent.getStringExtra(EXTRA_FILENAME);
	    	// Saving needs the flag and a file name other than the empty string; a null name
	    	// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
	    	boolean save = ! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false;

			Playlist expanded = null;
			// A cancel that arrived before this point stops the expansion before any resources are
			// read.
			if (cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			} else {
				Resources resources = null;
				if (playlist != null && (resources = getResources()) != null) {
					// The expander starts from the source playlist's id and name and copies its
					// author, image, artwork and description; expand then builds a new Playlist
					// from the four string arrays.
					expander          = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files        = resources.getStringArray(filesResID);
						String[] titles       = resources.getStringArray(titlesResID);
						String[] descriptions = resources.getStringArray(descriptionsResID);
						String[] trackTypes   = resources.getStringArray(trackTypesResID);
						expander.author      = playlist.author;
						expander.imageUrl       = playlist.imageUrl;
						expander.artwork       = playlist.artwork;
						expander.description = playlist.description;
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during expansion is reported even if expand returned a playlist.
			if (expander != null && expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			// On success the expanded playlist replaces the current one and its id is broadcast;
			// an optional save follows, moving the status on through SAVING to SAVED or
			// ERROR_SAVING.
			if (expanded != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expanded != null) {
					Intent broadcastIntent = new Intent();
		        	broadcastIntent.setAction(ACTION_EXPANDED);
		        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	setCurrentPlaylist(expanded);
		        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		        	broadcaster.sendBroadcast(broadcastIntent);		
				}
				if (save) {
					savePlaylist(expanded, fileName);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
				return;					
			}
		} else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING); // Indicate saving in progress while writing to file
			String fileName =  intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever getCurrentPlaylist holds; with none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), fileName);			
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here, onStartCommand() handles this intent
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();		
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy with an earlier intent; the cancel
			// intent itself is then queued and ignored by onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The superclass queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
