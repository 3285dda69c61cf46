/*
 * A background IntentService that loads a playlist file, expands the current playlist from
 * string-array resources, and saves it, handling one queued intent at a time on its worker thread.
 * Each step records a PlaylistStatus in shared preferences, so readStatus and the isLoading,
 * isExpanding and isSaving checks can see progress from other components, and reports the outcome
 * as a local broadcast. The static currentPlaylist links the actions: LOAD and EXPAND replace it,
 * while EXPAND and SAVE read it. CANCEL is acted on in onStartCommand on the main thread, which
 * sets volatile fields that the worker-thread code checks after loading or expanding.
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
import java.util.concurrent.TimeUnit;

public class Audio272740_PlaylistManager extends IntentService {
	/**
	 * Every ACTION_ and BROADCAST_ string below begins with this prefix; the EXTRA_ keys use a
	 * different one and do not.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.";
	static final String ACTION_LOAD = "com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.action.CANCEL";
	static final String BROADCAST_ERROR = "com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app748147.Audio272740.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String EXTRA_FILENAME = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the private preferences file that holds the persisted status under the
	 * PLAYLIST_STATUS key.
	 */
	static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev341420.app748147.Audio272740.PlaylistManager";
	static final String PLAYLIST_STATUS = "STATUS";

	/**
	 * In-memory copy of the last status written by setStatus, read by broadcastError and the
	 * NOT_LOADED broadcast; volatile because onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent and never reset here, so once set it makes every later LOAD in
	 * this instance report CANCELLED_LOADING and every later EXPAND report CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio272740_PlaylistManager() {
		super("Audio272740_PlaylistManager");
		// Only the in-memory value; preferences keep whatever was stored until the first setStatus
		// call.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * @param context the context
	 * @param playlistFilename the file name of the playlist (local) resource
	 * @return an intent that starts loading the playlist, regardless of its age
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(Audio272740_PlaylistManager.ACTION_LOAD, null,
				context, Audio272740_PlaylistManager.class);
		// A maximum age of 0 turns off the age check in loadPlaylist, whereas a LOAD intent
		// without this extra gets a one-day limit.
		intent.putExtra(EXTRA_FILENAME, playlistFilename).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, loader failure, a stale file, a missing file or an
	 * IOException; on cancellation or failure the status is left as the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load runs, so the age is measured from when loading started rather
				// than when it finished.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) return playlist;
				long fileAge = startTime - loader.timestamp;
				// a positive maximum age rejects playlists that are too old
				if (maxAgeMilliseconds > 0L && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				ioe.printStackTrace();
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component; a stored
	 * name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
				PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(
					sp.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return Audio272740_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio272740_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING;
	 * success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
			} catch (IOException ioe) {
				error = true;
				ioe.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads the status field, so setStatus must run first for the broadcast
			// to carry ERROR_SAVING.
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(
				PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, status.name());
				// commit writes synchronously, so the new status is in preferences before the
				// worker thread takes its next step.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audio272740_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was last set, so callers set the error or cancelled status just
		// before calling this; null filename or playlistId extras are simply omitted.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, which is ready before any intent reaches
		// onHandleIntent.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while the status is SAVING, so a save that is still writing
		// is not asked to stop.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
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
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						TimeUnit.DAYS.toMillis(1));
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Checked after loading returns, so a cancellation that arrived mid-load
					// discards any playlist that was read.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist == null) return;
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						} else { // the playlist could not be loaded
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
							// when the loader was cancelled or failed without an exception.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(i);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so a setCurrentPlaylist call during expansion
				// does not change what is expanded.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				int countriesResId = 0;
				int categoriesResId = 0;
				int infoResId = 0;
				int typesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;
					// Missing extras leave an id of 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four ids must be supplied.
					countriesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					categoriesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					infoResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a missing one leaves it on, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander gets the id and name here and the remaining metadata is
							// copied onto it before expanding.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] countries = res.getStringArray(countriesResId);
								String[] categories = res.getStringArray(categoriesResId);
								String[] info = res.getStringArray(infoResId);
								String[] trackTypes = res.getStringArray(typesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.expand(countries, categories, info,
										trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist == null) return;
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers read the expanded playlist.
						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(i);
						// Runs after the EXPANDED broadcast, so the status moves on from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is neither a filename nor an id to report.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING and broadcasts the
				// filename.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
