/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request first records a PlaylistStatus with
 * setStatus, which writes it to a field and to private SharedPreferences, so static helpers such
 * as isLoadingOrExpanding can read progress from other components. A successful load or expand
 * replaces the process-wide currentPlaylist, which later expand and save requests use as their
 * input. A CANCEL intent is handled on the calling thread in onStartCommand; it flags the running
 * loader or expander through volatile fields that the worker checks afterwards.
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

public class Audio272474_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; it stays null until a load or expand succeeds or setCurrentPlaylist is
	 * called.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile; status holds the last value passed to setStatus and is what
	 * broadcastError reports.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared, so later load and expand requests handled by the
	 * same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio272474_PlaylistManager() {
		super("Audio272474_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist accept the stored playlist however old it is; without this
	 * extra, onHandleIntent would apply a one-day limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent result = new Intent(Audio272474_PlaylistManager.ACTION_LOAD, null, context, Audio272474_PlaylistManager.class);
		result.putExtra(Audio272474_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Audio272474_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l); //0 disables the age check
		return result;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored something; the stored string is an enum name(),
	 * so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = ctx.getSharedPreferences("com.mivorio.dev341420.app748147.Audio272474.PlaylistManager", Context.MODE_PRIVATE);
		if(null != sharedPrefs && sharedPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPrefix() {
		return "com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.";
	}	

	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the data is
	 * young enough; otherwise it returns null, with STALE, NOT_FOUND or ERROR_LOADING recorded for
	 * those cases.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// now is taken before load, so time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: with maxAge 86,400,000 and a timestamp 5,000 ms before now, age is
					// 5,000 and the playlist is FRESH; a timestamp later than now gives a negative
					// age, which is STALE unless maxAge is zero or less.
					final long playlistAge = now - loader.timestamp;
					// a max age of zero or less accepts a playlist of any age
					if ((maxAgeMillisecs <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAgeMillisecs))) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores currentPlaylist and
						// sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio272474_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; if either is missing or save throws,
	 * status becomes ERROR_SAVING and an ERROR broadcast carries the filename, while success ends
	 * in SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		if ((null != playlist) && (null != filename) && !"".equals(filename)) {
			//update preferences to indicate saving in progress
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so onDestroy can see it; because status is already SAVING,
			// onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				Intent result = new Intent();
				result.setAction(Audio272474_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(Audio272474_PlaylistManager.EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(result);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the next step runs and
	 * getStatus callers see it; the field copy is what broadcastError puts in EXTRA_STATUS.
	 */
	private void setStatus (final PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = Audio272474_PlaylistManager.this.getSharedPreferences("com.mivorio.dev341420.app748147.Audio272474.PlaylistManager", Context.MODE_PRIVATE);
		if(null != sharedPrefs) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if(null != edit) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the failure status first; the
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent result = new Intent();
		result.setAction(Audio272474_PlaylistManager.BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(Audio272474_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename) {
			result.putExtra(Audio272474_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			result.putExtra(Audio272474_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(result);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return PlaylistStatus.EXPANDING == Audio272474_PlaylistManager.getStatus(ctx);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = Audio272474_PlaylistManager.getStatus(ctx);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = Audio272474_PlaylistManager.getStatus(ctx);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this instance, so none of them can run before onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Loader cancel is skipped while SAVING, so destroying the service does not interrupt a
		// save in progress.
		if(PlaylistStatus.SAVING != this.status) {
			//mark the loader for cancel, if appropriate
			if ((null != loader) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
			}
		}
		//mark expander for cancel, if need to
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle each action
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Intents arrive here one at a time on the worker thread, in the order they were started.
		if (null != intent) {
			final String action = intent.getAction();
			if (Audio272474_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio272474_PlaylistManager.EXTRA_FILENAME);
				// One day is the default limit when the extra is absent; createLoadIntent passes 0
				// instead.
				long maxAge = intent.getLongExtra(Audio272474_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (null != filename && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// onStartCommand may have flagged a cancel while loadPlaylist ran, so the
					// result is discarded and CANCELLED_LOADING reported if the service, the
					// loader or a leftover expander was cancelled.
					if (!this.cancelled
						&& (null == this.loader  || !this.loader.isCancelled())
						&& (null == this.expander || !this.expander.isCancelled())) {
	
						if (null != playlist) {
							if (null != playlist) {
								final Intent result = new Intent();
								result.setAction(Audio272474_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								Audio272474_PlaylistManager.currentPlaylist = playlist;
								result.putExtra(Audio272474_PlaylistManager.EXTRA_FILENAME, filename);
								result.putExtra(Audio272474_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(result);
							}						
						} else {
							//load failed
							Intent result = new Intent();
							result.setAction(Audio272474_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra(Audio272474_PlaylistManager.EXTRA_STATUS, this.status.name());
							result.putExtra(Audio272474_PlaylistManager.EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(result);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					//error loading
					this.broadcastError(filename, null);
				}
			} else if (Audio272474_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist serves as the template; without one, ERROR_EXPANDING is
				// broadcast with no filename or id.
				final Playlist template = Audio272474_PlaylistManager.currentPlaylist;
				if (null != template) {
					final String templatePlaylistId = template.id;

					// Any resource id missing from the intent defaults to 0.
					final int filesResId = intent.getIntExtra(Audio272474_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio272474_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio272474_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio272474_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(Audio272474_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(Audio272474_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, template.id);
						return;
					} else if (null != template) {
						final Resources res = getResources();
						if (res != null) {
							// The expander takes the template's id and name and copies its author,
							// artwork, description and image URL before expanding the four
							// parallel string arrays read from resources.
							expander = new Playlist.PlaylistExpander(template.id, template.name);
							if (null != expander) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = template.author;
								expander.artwork = template.artwork;
								expander.description = template.description;
								expander.imageUrl = template.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancel is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if ((null != expander) && expander.isCancelled()) {
						//expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, templatePlaylistId);
					} else if (null != playlist) {
						// Status becomes EXPANDED before the optional save, which then moves it on
						// to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(template);
						
						if (null != playlist) {
							final Intent result = new Intent();
							result.setAction(Audio272474_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the template as currentPlaylist, so a
							// later SAVE request writes the expanded one.
							Audio272474_PlaylistManager.currentPlaylist = playlist;
							result.putExtra(Audio272474_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(result);
						}

						if (shouldSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						//error expanding playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, templatePlaylistId);
					}
				} else {
					//no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (Audio272474_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio272474_PlaylistManager.EXTRA_FILENAME);
				final Playlist playlist = Audio272474_PlaylistManager.currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (Audio272474_PlaylistManager.ACTION_CANCEL.equals(action)) {
				//does nothing here; cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent would see it only after
		// the running job finishes; the string equals ACTION_CANCEL.
		if ((null != intent) && "com.mivorio.dev341420.app748147.Audio272474.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
			}
			if (null != this.expander) {
				this.expander.cancel();
			}
			// stopSelf ends the service, so onDestroy runs and cancels any pending or running
			// loader or expander.
			this.stopSelf();
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
