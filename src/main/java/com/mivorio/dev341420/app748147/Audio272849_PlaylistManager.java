/*
 * Runs playlist work on the background thread of an IntentService: LOAD reads a saved playlist and
 * checks its age, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. The working playlist is held in a static field, so EXPAND and SAVE
 * act on whatever the last successful LOAD or EXPAND (or setLoadedPlaylist) left there. Every
 * outcome goes out as a local broadcast, and the status is also written to SharedPreferences so
 * other components can query it through the static helpers. CANCEL is handled on the main thread
 * in onStartCommand, where it sets flags that the worker checks after loading or expanding.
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

/**
 * Background service for loading/expanding/saving playlists.
 */
public class Audio272849_PlaylistManager extends IntentService {
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * This field is static, so it outlives each service instance and is shared with callers of
	 * getLoadedPlaylist. It is replaced only after a load or expand that succeeds and is not
	 * cancelled.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio272849_PlaylistManager() {
		super("Audio272849_PlaylistManager");
	}

	static Intent newLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272849.PlaylistManager.action.LOAD", null,
				context, Audio272849_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 tells loadPlaylist to skip the age check, so a playlist loaded with this
		// intent is accepted however old its timestamp is.
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if (i != null) {
			String action = i.getAction();
			// CANCEL must act here because onHandleIntent handles queued intents one at a time, so
			// a CANCEL queued behind a running LOAD or EXPAND would only arrive after that work
			// had finished. The intent is still passed to super and queued, and onHandleIntent
			// then ignores it.
			if ("com.mivorio.dev341420.app748147.Audio272849.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field, so the loader is left alone during SAVING and a
		// save that is running is not cut short.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			final String action = i.getAction();
			if ("com.mivorio.dev341420.app748147.Audio272849.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename= i.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the default is one day (86400000 ms); a value of 0 or
				// less turns the age check off.
				final long maxAgeMillis = i.getLongExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = Audio272849_PlaylistManager.this.loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loadPlaylist returns, so a cancelled load reports
				// CANCELLED_LOADING and leaves loadedPlaylist unchanged even when a playlist came
				// back.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Let everyone know about the freshly loaded playlist.
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev341420.app748147.Audio272849.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before the broadcast so that receivers calling
					// getLoadedPlaylist see the new playlist.
					loadedPlaylist = playlist;
					intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
					intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intent);
				} else {
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev341420.app748147.Audio272849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is the one loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if the loader failed without throwing.
					intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", status.name());
					intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				}
			} else if ("com.mivorio.dev341420.app748147.Audio272849.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = loadedPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept before expanding so that error broadcasts can still name the
				// playlist.
				String originalPurgedRepeats = pl.id;
				// All four resource ids default to 0, and Resources.getStringArray throws
				// NotFoundException for an invalid id, so EXPAND intents must supply real ids.
				final int filesResId= i.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId= i.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId= i.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = i.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = i.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean envoke = !"".equals(filename) && 
						i.getBooleanExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else if (pl != null) {
					final Resources res = getResources();
					if (res != null) {
						// A new expander is made for each EXPAND and kept in the field so that
						// onStartCommand and onDestroy can cancel it. The playlist metadata is
						// copied onto it before expand runs.
						this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
						if (this.expander != null) {
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypesArray = res.getStringArray(trackTypesResId);
							this.expander.author = pl.author;
							this.expander.description = pl.description;
							this.expander.artwork = pl.artwork;
							this.expander.imageUrl = pl.imageUrl;
							expandedPlaylist = this.expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// If the expansion was cancelled while running, its result is thrown away and
				// loadedPlaylist keeps the playlist as it was before expanding.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPurgedRepeats);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(pl);
					
					// Let everyone know about the freshly expanded playlist.
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev341420.app748147.Audio272849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedPlaylist;
					intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(intent);
					
					// The save runs on the same worker thread after the EXPANDED broadcast, so
					// receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error.
					if (envoke) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPurgedRepeats);
				}
			} else if ("com.mivorio.dev341420.app748147.Audio272849.PlaylistManager.action.SAVE".equals(action)) {
				Audio272849_PlaylistManager.this.setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever loadedPlaylist holds now; if it is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist pl = loadedPlaylist;
				String filename = i.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
				savePlaylist(pl, filename);
			} else if ("com.mivorio.dev341420.app748147.Audio272849.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when the load succeeds and passes the age check. The age is the
	 * time taken just before loading minus the loader's timestamp: with a limit of 86400000 and a
	 * file stamped two hours earlier, the age is 7200000, so the result is FRESH. At 90000000 the
	 * result is STALE and null is returned. A cancelled or failed load returns null without
	 * changing the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			long now;
			try {
				now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled()) {
					return null;
				} else if (this.loader.hasFailed()) {
					return null;
				} else {
					long timestamp = this.loader.timestamp;
					long age = now - timestamp;
					// A negative age, meaning a timestamp later than now, counts as stale unless
					// the age check is off.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					setStatus(PlaylistStatus.STALE);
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

	private void savePlaylist(final Playlist pl, final String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced with a loader that wraps pl; this is why onDestroy
			// checks for SAVING before cancelling it.
			this.loader = new Playlist.PlaylistLoader(pl);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Let everyone know about the freshly saved file.
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev341420.app748147.Audio272849.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The STATUS extra reads the current field, so callers set the status first. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app748147.Audio272849.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so a getStatus call from another
	 * component right afterwards sees the new value. Mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		this.status = aStatus;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app748147.Audio272849.PlaylistManager", 0);
		if (prefs != null) { 
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", aStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev341420.app748147.Audio272849.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	/**
	 * Is the playlist currently being expanded?
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status, not the instance field, so they work from any
		// component without a reference to the service.
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Is the playlist currently being saved or expanded?
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Is the playlist currently being loaded or expanded?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	public static String getActionPrefix() {
		// Action and broadcast names begin with this prefix, but extra keys use a different prefix
		// without the Audio272849 segment, so they cannot be built from it.
		return "com.mivorio.dev341420.app748147.Audio272849.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other code supply the playlist that the next EXPAND or SAVE will act on.
	 */
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
}
