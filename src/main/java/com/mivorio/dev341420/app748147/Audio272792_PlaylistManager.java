/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the current playlist from string-array resources, and saving a playlist
 * to a file. Each step records a PlaylistStatus in a field and in a private shared-preferences
 * file, so the static helpers such as readStatus can report progress to other components without
 * binding to the service. Outcomes are sent as local broadcasts: loaded, not loaded, expanded,
 * saved or error. The last loaded or expanded playlist sits in a static field, and both the expand
 * and save actions read it, so a load or setCurrentPlaylist must come first. A cancel request is
 * acted on in onStartCommand on the main thread, by flagging the loader and the expander.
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
 * Instance fields hold the state of one running service, while currentPlaylist is static and
 * outlives any single instance within the process.
 */
public class Audio272792_PlaylistManager extends IntentService {
	/**
	 * Every action, broadcast and preferences name is built from this prefix during static
	 * initialisation, so changing it changes all of them at once.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev341420.app748147.Audio272792.PlaylistManager.";
	}

	/**
	 * onHandleIntent picks its branch by matching the intent action against these names; CANCEL is
	 * also intercepted earlier in onStartCommand.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	// The broadcasts that this class sends
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * The preferences file name is the action prefix without its trailing dot:
	 * "com.mivorio.dev341420.app748147.Audio272792.PlaylistManager".
	 */
	private static final String SHARED_PREFERENCES_NAME = getActionPrefix().substring(0, getActionPrefix().length()-1);
	/**
	 * The stored value is the enum constant's name and readStatus parses it with valueOf, so
	 * renaming a PlaylistStatus constant would make an older stored value throw
	 * IllegalArgumentException.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Extra keys use a shorter prefix than the actions, without the Audio272792 segment; receivers
	 * must read these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS";
	/**
	 * A value of 0 or less turns off the age check; if the extra is absent, onHandleIntent uses a
	 * one-day default.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Assigned in onCreate; all results are sent through it, so they reach only receivers
	 * registered in this app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and save; it is assigned before the work starts so a cancel on the
	 * main thread can reach the loader while it runs.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Shared by all callers in the process; written after a successful load or expand, and read by
	 * the save and expand actions.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Utility method to return an intent for this service to load a playlist.
	 * 
	 * @param context
	 * @param filename The name of the playlist file
	 * @return The intent, with no maximum age set
	 */
	static final Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio272792_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Sends 0 explicitly, so playlists loaded through this intent never go stale, overriding
        // the one-day default applied when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * 	Read the status of the playlist manager
	 * 
	 * @param context
	 * @return The last status, stored in a shared preference
	 */
	static final PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// With no status key stored yet, the result stays UNKNOWN.
		if ((prefs != null) && prefs.contains(STATUS)) {
			String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * Each of these helpers rereads the shared preference on every call, so it reflects the last
	 * status committed by setStatus.
	 */
	static final boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static final boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Get the playlist currently held in the file
	 * 
	 * @param filename The name of the file to load
	 * @param maxAgeMillis The maximum age of the file, or 0 or less for no limit
	 * @return Playlist, or null if load failed
	 */
	private final Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// The loader is stored in the field before load is called, so onStartCommand or onDestroy
		// can set its state to CANCEL during the load.
		this.playlistStorage = new Playlist.PlaylistLoader();
		
		if (playlistStorage != null) {
			try {
				// The time is taken before loading, so the elapsed time is measured from the start
				// of this call.
				long time_now = System.currentTimeMillis();
				
				// Load the playlist file
				this.playlistStorage.load(this, filename);
				// If the loader was cancelled or failed without throwing, the status is not
				// changed here and null is returned.
				if ((!this.playlistStorage.isCancelled()) && (!this.playlistStorage.hasFailed())) {
					long elapsed_time = time_now - this.playlistStorage.timestamp;
					// Example: with maxAgeMillis 86400000 and a file timestamp 25 hours old,
					// elapsed is 90000000 and exceeds the limit, giving STALE and null; a
					// timestamp in the future makes elapsed negative and is also STALE.
					if (maxAgeMillis > 0 && (elapsed_time < 0  || elapsed_time > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = this.playlistStorage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Save the playlist into the file
	 * 
	 * @param playlist
	 * @param filename
	 */
	private final void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips straight to the failure path
		// at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStorage != null) {
				try {
					this.playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast the result
					/**		Broadcast an intent to let other Activities know that this playlist has been saved	 */
					{
						Intent broadcastIntent;
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Returning here keeps a successful save from reaching the error broadcast
					// below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Handle failure
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries ERROR_SAVING, because broadcastError reads the status field
		// that was set just before.
		broadcastError(filename, null);
	}
	
	/**
	 * Update the status and store the value in a shared preference
	 * 
	 * @param status
	 */
	private final void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so readStatus called from another component sees
				// the new value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast a message to indicate an error
	 * 
	 * @param filename The name of any file in error, or null if not applicable
	 * @param playlistID The playlist ID of any playlist in error, or null if not applicable
	 */
	private void broadcastError(String filename, String playlistID) {
		// Broadcast an error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio272792_PlaylistManager() {
		super("Audio272792_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the intent is a request to cancel, then we do so immediately
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because IntentService would otherwise queue the
			// cancel behind the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistStorage != null) {
					this.playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any playlist loading or expanding
		//		Note that we don't cancel a save
		if (this.status != PlaylistStatus.SAVING) {
			// Only a loader that is still pending or running is marked for cancellation.
			if (this.playlistStorage != null && (this.playlistStorage.isPending() || this.playlistStorage.isRunning())) {
				this.playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCEL;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed before the filename is checked, so an invalid request
				// briefly reads as loading before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns, through the service
					// flag, the loader or the expander.
					if (this.cancelled || (this.playlistStorage != null && this.playlistStorage.isCancelled()) ||
							(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Broadcast an intent to let other Activities know that this playlist has loaded
							if (playlist != null) {
								Intent broadcastIntent;
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static current playlist is updated before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast a failure
							Intent broadcastIntent;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING, or
							// still LOADING when the loader failed or stopped without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist; without one it falls through to
				// ERROR_EXPANDING with no playlist id.
				Playlist current = getCurrentPlaylist();
		    	if (current != null) {
		    		String id = current.id;
					// Missing resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id of 0.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
	                // A cancel that arrived before expansion began ends here without building
	                // anything.
	                if (this.cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						playlist = null;
	                    return;
	                } else if (current != null) {
		                Resources resources = getResources();
		                if (resources != null) {
		                    // The expander takes the id and name, and the remaining metadata is
		                    // copied from the current playlist so the expanded playlist keeps it.
		                    this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
		                    if (this.playlistExpander != null) {
		                        String[] files = resources.getStringArray(files_res_id);
		                        String[] titles = resources.getStringArray(titles_res_id);
		                        String[] descriptions = resources.getStringArray(descriptions_res_id);
		                        String[] trackTypes = resources.getStringArray(track_types_res_id);
		                        this.playlistExpander.author = current.author;
		                        this.playlistExpander.imageUrl = current.imageUrl;
		                        this.playlistExpander.description = current.description;
		                        this.playlistExpander.artwork = current.artwork;
		                        playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		                    }
		                }
	                }
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
					    	// This call receives the playlist as it was before expansion; the
					    	// expanded one becomes current only at the broadcast below.
					    	AudioService.onPlaylistExpanded(current);
							// Broadcast an intent to let other Activities know that this playlist has expanded
							if (playlist != null) {
								Intent broadcastIntent;
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							
							// If we are saving the expanded playlist, then do so now
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
		    	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
		    	}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// It has already been cancelled, which is why we got here
			}
		}
	}
}
