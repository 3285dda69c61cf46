/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread. Each job reports
 * progress in two ways: a status name committed to private SharedPreferences, and local
 * broadcasts. onHandleIntent picks the job by action. LOAD reads a file through PlaylistLoader,
 * subject to an age limit. EXPAND builds a new playlist from the static currentPlaylist plus four
 * string-array resources, and may then save it. SAVE writes currentPlaylist to a file. A
 * successful load or expand replaces currentPlaylist, which other code also reads and sets through
 * the static accessors. A CANCEL intent is acted on in onStartCommand on the main thread: it sets
 * the volatile flag and cancels the active loader or expander, and the worker checks these after
 * each long step.
 */
package com.mivorio.dev341420.app748147;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272743_PlaylistManager extends IntentService {

    public Audio272743_PlaylistManager() {
		// The name given to super names the worker thread; queued intents are handled one at a
		// time, in arrival order.
		super("Audio272743_PlaylistManager");
	}

	
	// Actions
	private static final String ACTION_XXXX = "com.mivorio.dev341420.app748147.Audio272743.PlaylistManager.action.";

	/**
	 * CANCEL is acted on in onStartCommand rather than onHandleIntent, so it can interrupt work
	 * already running on the worker thread.
	 */
	private static final String ACTION_LOAD = ACTION_XXXX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_XXXX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_XXXX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_XXXX + "CANCEL";

	// Broadcasts
	// Use with localBroadcastManager
	private static final String BROADCAST_XXXX = "com.mivorio.dev341420.app748147.Audio272743.PlaylistManager.broadcast.";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_XXXX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_XXXX + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_XXXX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_XXXX + "PLAYLIST_SAVED";
	
	/**
	 * Carries the status name in EXTRA_STATUS, plus the filename or playlist id when the failing
	 * step knows them.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_XXXX + "ERROR";

	
	// extras
	public static final String EXTRA_XXXX = "com.mivorio.dev341420.app748147.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_XXXX + "FILENAME";
	/**
	 * A value of zero or below disables the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_XXXX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_XXXX + "PLAYLIST_ID";

	/**
	 * Ids of string arrays that EXPAND reads with Resources.getStringArray; a missing extra is
	 * read as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_XXXX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_XXXX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_XXXX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_XXXX + "TRACK_TYPES_RES_ID";
	/**
	 * Read only by EXPAND, and only combined with a filename extra that is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_XXXX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_XXXX + "STATUS";
	
	// Preferences
	private static final String PREFS_XXXX = "com.mivorio.dev341420.app748147.Audio272743.PlaylistManager";

	private static final String KEY_XXXX = "";
	/**
	 * Key under which setStatus persists the status, so readStatus can see it from any
	 * ContextWrapper.
	 */
	private static final String KEY_STATUS = KEY_XXXX + "STATUS";
	
	/**
	 * Returns the preference file name followed by a dot.
	 */
	public static String getPrefix() {
		return PREFS_XXXX + "."; 
	}
	
	// Last loaded or expanded Playlist.
	private static Playlist currentPlaylist;

	// Loader, expander, and status
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * loader and expander are volatile because the worker thread assigns them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError reads it to report the cause.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and never cleared here, so a later EXPAND on the same instance
	 * also ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 accepts any file age, whereas a LOAD intent without this extra defaults to
	 * one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio272743_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // No age limit
		return intent;
	}


    /**
     * Returns a playlist only when the load succeeds and the data is young enough; otherwise it
     * returns null. Status then holds STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when the
     * loader was cancelled or failed without an exception.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
            	// Age is measured from the start of the load. Example: timeNow 5,000,000 and
            	// timestamp 1,000,000 give an age of 4,000,000 ms, which is within a day's
            	// 86,400,000, so the playlist is read. A negative age counts as stale unless
            	// maxAge is 0 or below.
            	long timeNow = System.currentTimeMillis();
            	loader.load(this, filename);
        		if (loader.isCancelled() || loader.hasFailed()) {
        			// Cancelled or failed
        			return playlist;
        		}
                long timeAge = timeNow - loader.timestamp;
                if (maxAgeMilliSecs <= 0L || (timeAge >= 0 && timeAge <= maxAgeMilliSecs)) {
                    playlist = loader.readPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
                	// AudioService is told before onHandleIntent stores currentPlaylist and
                	// broadcasts.
                	AudioService.onPlaylistLoaded(playlist);
                }
                else {
                	// it was stale
            		setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
        		// This catch must come before the IOException catch because FileNotFoundException
        		// is a subclass; otherwise a missing file would be reported as ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
            }
	    }
	        
	    return playlist;
	}

    
	// Activity Utility methods
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored. setStatus stores status.name(), which
		// valueOf maps back to the constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_XXXX, android.content.Context.MODE_PRIVATE);
		if (prefs == null || ! prefs.contains(KEY_STATUS)) {
			return status;
		}
		
		String sStatus = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
		status = PlaylistStatus.valueOf(sStatus);
		
		return status;
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio272743_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	/**
	 * A null playlist or empty filename ends as ERROR_SAVING with an error broadcast. Otherwise
	 * the playlist is wrapped in a new loader and written, and PLAYLIST_SAVED is broadcast with
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Nothing to save
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		// SAVING is set before the loader is assigned, so onDestroy sees SAVING and will not
		// cancel this write.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			// error. Shouldn't happen
			return;
		}
		
		try {
			loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			// Send Broadcast 
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		
	}
	
	
	/**
	 * commit writes synchronously on the worker thread, so the stored status is in place before
	 * the next step or broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_XXXX, android.content.Context.MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the status field, so each caller sets the failure status first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a reference to
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every branch of onHandleIntent may
		// broadcast.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless a save is in progress, so a write is not
		// cut off mid-way.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			// No intent to handle
			return;
		}
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // Defaults to one day (86,400,000 ms) when the extra is absent.
	        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	        if (filename == null || "".equals(filename)) {
	    		this.setStatus(PlaylistStatus.ERROR_LOADING);
	    		this.broadcastError(filename, null);
		        return;
	        }
	        
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Checked before the null test: a cancelled load also returns null, and would
            // otherwise be reported as NOT_LOADED.
            if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		this.broadcastError(filename, null);
            }
            else if (playlist != null) {
            	if (playlist != null) {
        	        // broadcast that the Playlist was loaded
        		    Intent playlistLoadedIntent = new Intent();
        	        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	        // currentPlaylist changes only on a successful, uncancelled load.
        	        currentPlaylist = playlist;
        	        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        	        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	        broadcastManager.sendBroadcast(playlistLoadedIntent);
        	    }
        	}
            else {
            	// Broadcast PLAYLIST_NOT_LOADED
    		    Intent playlistNotLoadedIntent = new Intent();
    	        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        // The status tells receivers why loading failed: STALE, NOT_FOUND, ERROR_LOADING,
    	        // or LOADING when the loader failed without an exception.
    	        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
    	        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    	        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
	    } // ACTION_LOAD
		else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
	    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		this.broadcastError(null, null);
		        return;
			}
            String playlistId = playlist.id;
            // Get and parse extras
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = (! ("".equals(fileName)) && 
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expanded = null;
            // Checked before any resources are read, so a cancelled service does no expansion
            // work.
            if (this.cancelled) {
	    		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		this.broadcastError(null, playlist.id);
	    		return;
            }
            else {
	        Resources res = this.getResources();
	        if (playlist != null && res != null) {
		        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	
	            if (expander != null) {
		
		            String[] files = res.getStringArray(filesResId);
		            String[] titles = res.getStringArray(titlesResId);
		            String[] descriptions = res.getStringArray(descriptionsResId);
		            String[] trackTypes = res.getStringArray(trackTypesResId);
		            Playlist.PlaylistExpander playlistExpander = this.expander;
		            // Carry the source playlist's properties over
		            playlistExpander.author = playlist.author;
		            playlistExpander.imageUrl = playlist.imageUrl;
		            playlistExpander.description = playlist.description;
		            playlistExpander.artwork = playlist.artwork;
		
		            // The four arrays are passed in the same order as the extras; build returns
		            // the new playlist.
		            expanded = playlistExpander.
		                    expand(files, 
		                            titles, 
		                            descriptions, 
		                            trackTypes)
		                    .build();
	            }	            
	        }
            }

            // The expander may be cancelled from the main thread during expand, so this is checked
            // before anything is published.
            if (this.expander != null && this.expander.isCancelled()) {
	    		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		this.broadcastError(null, playlistId);
	    		return;
            }
            
	        if (null != expanded) {
        		this.setStatus(PlaylistStatus.EXPANDED);
	        	AudioService.onPlaylistExpanded(playlist);
				if (expanded != null) { 
					// broadcast that the Playlist was expanded
	    		    Intent playlistExpandedIntent = new Intent();
	    	        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    	        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// Replacing currentPlaylist means a later SAVE writes the expanded playlist.
            		currentPlaylist = expanded;
	    	        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	    	        broadcastManager.sendBroadcast(playlistExpandedIntent);
	    	    }
				
	        	// Save if requested
	        	if (saveAfterExpanding) {
	        		// Moves the status on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
	        		this.savePlaylist(expanded, fileName);
	        	}
	        }
	        else {
	    		// Expanding failed
        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		this.broadcastError(null, playlistId);
	        }
	    } // ACTION_EXPAND
		else if (ACTION_SAVE.equals(action)) {
	    	// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
	    	this.setStatus(PlaylistStatus.SAVING);
	    	Playlist playlist = Audio272743_PlaylistManager.currentPlaylist;
	        // Get and parse extras
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        this.savePlaylist(playlist, filename);
        } // ACTION_SAVE

		else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
        } // ACTION_CANCEL
		
	} // end onHandleIntent


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can flag and cancel work that the worker thread is
        // running. stopSelf leads to onDestroy; the CANCEL intent is still queued, and its
        // onHandleIntent branch does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
            }
            if (this.expander != null) {
            	this.expander.cancel();
            }
            // Make sure this Service is killed
            Audio272743_PlaylistManager.this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
