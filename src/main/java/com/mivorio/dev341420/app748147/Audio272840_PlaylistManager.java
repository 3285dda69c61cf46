/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request first records a PlaylistStatus
 * both in a volatile field and in shared preferences, so static helpers such as isLoading can
 * answer from any context without the service instance. A successful load or expand replaces the
 * static currentPlaylist, which a later save request writes out, and an expand can also save
 * straight away. CANCEL requests are caught in onStartCommand on the main thread, which flags the
 * running loader or expander and the cancelled field that the worker checks after each step.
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

public class Audio272840_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.action.EXPAND";
	/**
	 * ACTION_CANCEL is acted on in onStartCommand; onHandleIntent only receives it afterwards and
	 * ignores it.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.action.CANCEL";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS";
	/**
	 * The four resource-ID extras name string arrays that the expand action reads with
	 * Resources.getStringArray; a missing extra yields ID 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Shared-preferences file holding the persisted status under the STATUS_PREFS_NAME key,
	 * written by setStatus and read by readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev341420.app748147.Audio272840.PlaylistManager";
	private static final String STATUS_PREFS_NAME = "STATUS";

	/**
	 * These go out through LocalBroadcastManager, so only receivers registered in this process get
	 * them; each carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
	 * volatile; its persisted copy outlives the instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the last loaded or expanded playlist is shared across service instances until a
	 * load, an expand or setCurrentPlaylist replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * so a cancel can reach the object doing the work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only by a CANCEL request in onStartCommand; load and expand test it to report a
	 * cancellation.
	 */
	private volatile boolean cancelled;

	/**
     * Builds an intent to load a playlist.
     * Caller is responsible for starting the service.
     */
	static Intent buildLoadIntent(Context context, String filename) {
	    Intent ret = new Intent(ACTION_LOAD, null, context, Audio272840_PlaylistManager.class);
	    ret.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 turns off the freshness check in loadPlaylist, so a saved playlist of any
	    // age is accepted.
	    ret.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return ret;
	}

	public Audio272840_PlaylistManager() {
		super("Audio272840_PlaylistManager");
	}

	/**
	 * Loads the file, then accepts it only if its saved timestamp is within maxAgeMillis of the
	 * start of the call; returns null for stale, missing, unreadable, cancelled or failed loads,
	 * with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the age is measured from when the request started, not from
				// when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure no status is set here, so the LOADING status set by
				// onHandleIntent stays and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: maxAgeMillis 86400000 and a timestamp 3600000 ms before now gives
					// age 3600000, accepted; a timestamp later than now gives a negative age,
					// treated as stale unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					    playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent checks
						// for cancellation, so it is notified even when the request is later
						// reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Stale
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				playlist = null;
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
		    playlist = null;
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any ContextWrapper without a running service;
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences acc = context.getSharedPreferences(PREFS_NAME, 0);
		if (acc != null && acc.contains(STATUS_PREFS_NAME)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			ret = PlaylistStatus.valueOf(acc.getString(STATUS_PREFS_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	/**
	 * Returns the common start of the ACTION_ and BROADCAST_ names declared above; the extra names
	 * do not begin with it.
	 */
	public static String getNamePrefix() {
	    return "com.mivorio.dev341420.app748147.Audio272840.PlaylistManager.";
	}

	/**
	 * Replaces the shared static playlist that ACTION_SAVE writes and ACTION_EXPAND expands.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio272840_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio272840_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading as well, so this is true in both states.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Saves through a PlaylistLoader wrapping the playlist; a null playlist or a null or empty
	 * filename is not attempted and is reported as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the list was saved successfully
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				// The saved broadcast carries only the filename, not a playlist id.
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException ex) {
			    ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
            setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
        }
	}

	/**
	 * Updates the in-memory field and the shared-preferences copy; commit writes synchronously, so
	 * a readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences acc = getSharedPreferences(PREFS_NAME, 0);
		if (acc != null) {
			SharedPreferences.Editor editor = acc.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFS_NAME, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every error broadcast reports the current status name, so setStatus with the failure reason
	 * must come first, as every caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the send paths use it; onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any pending stuff
		if (status != PlaylistStatus.SAVING) {
	        // A pending or running load is only flagged CANCEL here; whether it stops depends on
	        // the loader's own checks.
	        if (loader != null && (loader.isPending() || loader.isRunning())) {
	            // XXX - We can't cancel save right now
	            loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
	        }
		}
	    // The expander is cancelled whatever the status, including during an expand that would
	    // save afterwards.
	    if (expander != null && (expander.isPending() || expander.isRunning())) {
	        expander.cancel();
	    }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist = null;
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is set before the extras are read, so isLoading is already true while the
			// file is read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any of three signals counts as a cancel: the cancelled flag, the loader's
					// state, or an expander left from an earlier expand in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					    setStatus(PlaylistStatus.CANCELLED_LOADING);
					    broadcastError(filename, null);
					} else if (newPlaylist != null) {
                        // All is well - we have a new list to broadcast!
                        Intent broadcastIntent;

                        broadcastIntent = new Intent();
                        if (newPlaylist != null) {
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast, so receivers calling getCurrentPlaylist get it.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Load was not successful
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is the reason loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without an
                        // exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
				} else {
				    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand works only from the current playlist; with none, it ends as
				// ERROR_EXPANDING with an error broadcast carrying no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				String oldPlaylistId = null;
				if (oldPlaylist != null) {
				    oldPlaylistId = oldPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING after the expand succeeds.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
                    // A cancel that arrived before expansion starts ends the request here,
                    // reporting the old playlist id.
                    if (cancelled) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander is seeded with the old playlist's id and name, and
                                // just below with its description, author, image URL and artwork.
                                expander = new Playlist.PlaylistExpander(
                                        oldPlaylist.id, oldPlaylist.name);
                                if (expander != null) {
                                    String[] files = res
                                            .getStringArray(filesResId);
                                    String[] titles = res
                                            .getStringArray(titlesResId);
                                    String[] descriptions = res
                                            .getStringArray(descriptionsResId);
                                    String[] trackTypes = res
                                            .getStringArray(trackTypesResId);
                                    expander.description = oldPlaylist.description;
                                    expander.author = oldPlaylist.author;
                                    expander.imageUrl = oldPlaylist.imageUrl;
                                    expander.artwork = oldPlaylist.artwork;
                                    // The four arrays come from the resource IDs in the intent and
                                    // are passed together; what build returns becomes the new
                                    // playlist.
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    
					// Check for user cancel
					if (expander != null && expander.isCancelled()) {
						// User cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// This second check catches a cancel that arrived while expand was
						// running.
						broadcastError(null, oldPlaylistId);
						return;
					}
					
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist, since this call comes before
						// currentPlaylist is swapped for the expanded one.
						AudioService.onPlaylistExpanded(oldPlaylist);

						// Broadcast the new playlist
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									currentPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Save, if necessary
						if (saveAfterExpanding) {
							// Saving runs in the same request after currentPlaylist was swapped,
							// so it writes the expanded list.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);			    
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the shared currentPlaylist holds when this request is processed,
				// which may come from an earlier load or expand.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			    // Do nothing - onStartCommand handles this
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread, unlike onHandleIntent, so a cancel reaches a load or expand
	    // already in progress instead of waiting in the queue.
	    if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, which leads to onDestroy flagging the loader and
                // expander again.
                this.stopSelf();
	        }
	    }
		// The cancel intent is still passed on, so it is queued and later reaches onHandleIntent,
		// which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
