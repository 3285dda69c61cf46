/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static helpers at the end can read progress from
 * another component without binding to the service. The loaded or expanded playlist lives in a
 * static field shared by every instance; expand and save work on whatever that field holds, so a
 * load or setCurrentPlaylist must come first. A cancel request is caught on the main thread in
 * onStartCommand and flags the loader or expander that the worker is running.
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

public class Audio272824_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix, which getActionPrefix also returns.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev341420.app748147.Audio272824.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extra keys use their own prefix, not ACTION_PREFIX; the same filename and playlist id keys
	 * are used in requests and in the outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key that hold the name of the last status set by setStatus.
	 */
	private static final String PLAYLIST_STATUS_PREFS = "com.mivorio.dev341420.app748147.Audio272824.PlaylistManager";
	private static final String PLAYLIST_STATUS_STATUS_PREF = "STATUS";
	
	/**
	 * Default maximum cache age for a load request that carries no EXTRA_MAX_AGE_MILLISECS: 24 ×
	 * 60 × 60 × 1000 ms.
	 */
	private static final long MILLISECS_IN_DAY = 86400000;

	/**
	 * These fields are written on the worker thread in onHandleIntent and read or changed on the
	 * main thread by onStartCommand and onDestroy. cancelled is never reset, so once set, every
	 * later request handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
	
	private static Playlist currentPlaylist;
	
	public Audio272824_PlaylistManager() {
		super("Audio272824_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// don't cancel a save!
		if (status != PlaylistStatus.SAVING) {
			// savePlaylist reuses the loader field for writing, so the loader is flagged CANCEL
			// only when the status is not SAVING.
			if (this.loader != null
					&& (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
			}
		}

		// The expander is cancelled whatever the status.
		if (this.expander != null
				&& (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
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
				// A value of 0 turns the age check off (see loadPlaylistFile).
				final long maxLoadAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylistFile(filename, maxLoadAge);
					// A cancel that arrived during the load wins over the result:
					// CANCELLED_LOADING is broadcast as an error even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (playlist == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					} else {
						// send the broadcast
						final String playlistId = playlist.id;
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlistId);							
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so a concurrent setCurrentPlaylist cannot change
				// the playlist partway through the expand.
				Playlist expandPlaylist = currentPlaylist;
				String playlistId = null;				
				Playlist playlist = null;
				if (expandPlaylist != null) {
					playlistId = expandPlaylist.id;
					// Resource ids of four string arrays for the expander; a missing extra gives
					// 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Save only with a non-empty filename and the flag set. A null filename passes
					// this test; savePlaylist then rejects it and broadcasts ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, expandPlaylist.id);
						return;
					} else if (expandPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it.
							// The playlist's metadata is copied onto it before expansion.
							expander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.imageUrl = expandPlaylist.imageUrl;
								expander.author = expandPlaylist.author;
								expander.description = expandPlaylist.description;
								expander.artwork = expandPlaylist.artwork;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel that arrived while expand was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandPlaylist);						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
						return;
					}
					if (playlist != null) {
						// send the broadcast
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one before receivers are told.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					// A save here sets SAVING, then SAVED or ERROR_SAVING, and sends its own
					// broadcast after the EXPANDED one.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					// With no current playlist, playlistId is still null, so the error broadcast
					// has no id extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(playlistToSave, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before IntentService queues the intent, so a
		// cancel reaches the running work at once instead of waiting behind it. The cancel intent
		// still goes to super and later reaches onHandleIntent, which has no branch for it.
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

	/**
	 * Returns the parsed playlist, or null when the file is missing, unreadable, stale, cancelled
	 * or failed. The status set here tells the caller which case happened.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxCacheAgeMillis) {
		Playlist newPlaylist = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startLoadAt = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The timestamp is taken before loading, so load time does not count toward
					// the age. Example with the one-day default: a file stamped 25 h earlier has
					// an age of 90,000,000 ms, which is over 86,400,000, so the result is STALE.
					final long age = startLoadAt - loader.timestamp;
					// A negative age (timestamp later than now) also counts as stale.
					if (maxCacheAgeMillis > 0 && (age < 0 || age > maxCacheAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					newPlaylist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// If the loader was cancelled or failed without throwing, the status stays LOADING and
			// null is returned.
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return newPlaylist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field now holds a saving loader, which onDestroy leaves alone while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// send the broadcast
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, an empty or null filename, or an IOException; success
		// returns early above.
		setStatus(PlaylistStatus.ERROR_SAVING);	
		sendError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus reads the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS_STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers must call setStatus first.
	 */
	private void sendError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise the stored name is mapped back
	 * with valueOf.
	 */
	static PlaylistStatus getStatus(final ContextWrapper activity) {
		SharedPreferences prefs = activity.getSharedPreferences(
				PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Reads the persisted status, not the service's field, so it works when no service instance is
	 * running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper activity) {
		final PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper activity) {
		final PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isSavingOrExpanding(final ContextWrapper activity) {
		final PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(Audio272824_PlaylistManager.ACTION_LOAD, null, context,
				Audio272824_PlaylistManager.class);
		intent.putExtra(Audio272824_PlaylistManager.EXTRA_FILENAME, filename);
		// Max age 0 disables the staleness check, so a cached file of any age is loaded.
		intent.putExtra(Audio272824_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Replaces the static playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio272824_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio272824_PlaylistManager.currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
