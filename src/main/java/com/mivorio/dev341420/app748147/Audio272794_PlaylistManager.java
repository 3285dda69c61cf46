/*
 * Runs playlist work on the background worker thread of IntentService, one intent at a time: LOAD
 * reads a playlist file, EXPAND builds a new playlist from string-array resources using the
 * current playlist as a template, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in shared preferences, so the static query
 * methods can read progress from any context without a service instance. Results go out as local
 * broadcasts. The static currentPlaylist links the actions: LOAD and EXPAND set it, while EXPAND
 * and SAVE read it, so those two fail unless a LOAD or setCurrentPlaylist has set it first. CANCEL
 * is acted on in onStartCommand, before it is queued.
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

public class Audio272794_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Assigned only true, by CANCEL on the main thread, and read on the worker thread; once set,
	 * it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Latest value passed to setStatus; error broadcasts report it, and onDestroy reads it so it
	 * does not cancel a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The expander and loader are kept in fields so onStartCommand and onDestroy, on the main
	 * thread, can cancel work the worker thread is running.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Static, so it outlives each stopped service instance and later EXPAND or SAVE intents can
	 * use it.
	 */
	private static Playlist currentPlaylist;

	public Audio272794_PlaylistManager() {
		super("Audio272794_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the age check in loadPlaylist; an intent without this extra gets one day
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.action.LOAD", null, context, Audio272794_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Reads the status that setStatus persisted, or UNKNOWN if none was stored; Enum.valueOf
	 * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = ctx.getSharedPreferences("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager", 0);
		if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS")))
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus currentStatus = getStatus(ctx);
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus currentStatus = getStatus(ctx);
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Shared start of the action and broadcast names used here; the extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.";
	}

	/**
	 * Returns the loaded playlist, or null when the load is cancelled, fails, is too old, is
	 * missing or cannot be read. The loader is stored in the field before loading so that a CANCEL
	 * can reach it while the load runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader == null)
			return result;
		try {
			// Age is measured from the moment before the load started; for example, with a max age
			// of one day, a timestamp two days old gives an age above the limit, so the status
			// becomes STALE.
			long now = System.currentTimeMillis();
			this.playlistLoader.load(this, filename);
			if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed())) {
				long playlistAge = now - this.playlistLoader.timestamp;
				// A positive maximum age rejects playlists older than it (or dated in the future).
				if ((maxAgeMillisecs > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// Only a fresh playlist is read and handed to AudioService; the caller stores
					// and broadcasts it.
					result = this.playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
					return result;
				}
			}else{
				// A cancelled or failed load returns null without a new status, so the status
				// stays LOADING for the caller.
				return result;
			}
			
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}

	}

	/**
	 * Saves through a loader built around the playlist and broadcasts PLAYLIST_SAVED with the
	 * filename. A null playlist, a null or empty filename, or an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null)
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that onDestroy can see it; onDestroy does not cancel the loader
			// while the status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null)
				return;
			try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent
						.setAction("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory("android.intent.category.DEFAULT");
				savedIntent.putExtra(
						"com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
						filename);
				this.broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the field and the preferences copy; commit, unlike apply, writes to disk before
	 * it returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.mivorio.dev341420.app748147.Audio272794.PlaylistManager",
				0);
		if (sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs
					.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must set the error status before calling this; the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent
				.setAction("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra(
				"com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null)
			errorIntent.putExtra(
					"com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			errorIntent
					.putExtra(
							"com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result path sends through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is cancelled, but a save in progress is left to finish.
		if ((this.status != PlaylistStatus.SAVING)
				&& (this.playlistLoader != null)
				&& ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
		}
		// Expansion is cancelled whenever it is pending or running, even while a save is in
		// progress.
		if ((this.playlistExpander != null)
				&& ((this.playlistExpander.isPending()) || (this.playlistExpander
						.isRunning()))) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String[] titles = null;
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				long maxAge = intent.getLongExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Results are broadcast only if nothing reports a cancel: not the service
					// flag, the loader, or an expander left from an earlier intent. Otherwise the
					// status becomes CANCELLED_LOADING and an error is broadcast.
					if ((!this.cancelled)
							&& ((this.playlistLoader == null) || (!this.playlistLoader
									.isCancelled()))
							&& ((this.playlistExpander == null) || (!this.playlistExpander
									.isCancelled()))) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory("android.intent.category.DEFAULT");
							// Gives the reason nothing loaded, such as STALE or NOT_FOUND set
							// inside loadPlaylist, or LOADING after a failed load.
							notLoadedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", this.status.name());
							notLoadedIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
						}
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;

				}

			}

			if ("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.action.EXPAND"
					.equals(action)) {
				Playlist expanded = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist template = currentPlaylist;
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept so the cancel and error broadcasts below can name the template.
				String templatePlaylistId = template.id;
				int filesResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
				int shouldSave;
				// Only an empty filename turns off saving; a null filename still reads the flag,
				// and savePlaylist then reports ERROR_SAVING.
				if ("".equals(filename))
					shouldSave = 0;
				else
					shouldSave = intent.getBooleanExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the template's id and name, and author, image URL,
						// description and artwork are copied to it before it expands the four
						// resource arrays and builds the playlist.
						this.playlistExpander = new Playlist.PlaylistExpander(template.id, template.name);
						if (this.playlistExpander != null) {
							String[] files = res .getStringArray(filesResId);
							titles = res .getStringArray(titlesResId);
							String[] descriptions = res .getStringArray(descriptionsResId);
							String[] trackTypes = res .getStringArray(trackTypesResId);
							this.playlistExpander.author = template.author;
							this.playlistExpander.imageUrl = template.imageUrl;
							this.playlistExpander.description = template.description;
							this.playlistExpander.artwork = template.artwork;
							expanded = this.playlistExpander.expand( files,titles, descriptions,trackTypes).build();
						}
					}
				}
				// A cancel during expansion takes precedence over a built result.
				if ((this.playlistExpander != null)
						&& (this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylistId);
					return;
				}
				if(expanded!=null)
				{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the template, before currentPlaylist is replaced
						// by the expanded playlist.
						AudioService.onPlaylistExpanded(template);
						if(expanded!=null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = expanded;
							expandedIntent .putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID",
											expanded.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving starts only after the EXPANDED broadcast, and moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (shouldSave != 0)
							savePlaylist(expanded, filename);
						return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, templatePlaylistId);
				return;
			}

			if ("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist sets SAVING again; whatever currentPlaylist holds at this point is
				// the playlist saved.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
				return;
			}

			if ("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.action.CANCEL"
					.equals(action));
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here so it takes effect before queued intents run.
		if ((intent != null)
				&& ("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.action.CANCEL"
						.equals(intent.getAction()))) {
			// Setting the flag and cancelling both workers here, on the main thread, lets the
			// intent that is running on the worker thread see the cancel.
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
