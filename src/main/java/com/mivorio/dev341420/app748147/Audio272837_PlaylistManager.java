/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time on
 * the service's worker thread, and reports each outcome through local broadcasts. Each step
 * records its PlaylistStatus both in a field and in shared preferences, so the static query
 * methods can read progress from any context without a service instance. The working playlist
 * lives in a static field: a load or an expand replaces it, and an expand or a save reads it. A
 * cancel intent is handled in onStartCommand on the main thread, where it flags the current loader
 * and expander, and the worker checks those flags after each step.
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

public class Audio272837_PlaylistManager extends IntentService {

	/**
	 * Preferences key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String PLAYLIST_STATUS = "STATUS";

	/**
	 * Serves as the preferences file name and as the base of getActionPrefix.
	 */
	private static final String PLAYLIST_MANAGER_NAME = "com.mivorio.dev341420.app748147.Audio272837.PlaylistManager";

	private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String ACTION_CANCEL = "com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.action.EXPAND";

	private static final String BROADCAST_ERROR = "com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app748147.Audio272837.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Volatile because setStatus writes it on the worker thread and onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Replaced on each load and each save; onStartCommand and onDestroy read it from the main
	 * thread to cancel whatever loader is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only a cancel intent sets this, and nothing clears it, so once set it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, so a stored playlist is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD,
				null,
				context,
				Audio272837_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read. A
	 * cancelled or failed load leaves the status unchanged; each other case sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the time the load itself takes does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed.
				} else {
					long age;
					long timestamp = loader.timestamp;
					age = now - timestamp;
					// Example: with now 1000, a timestamp of 400 and a maximum of 500, the age is
					// 600, which is over 500, so the result is STALE and null. A timestamp of 1200
					// gives an age of -200, which is also treated as stale.
					if (maxAgeMillisecs > 0 &&
							(age < 0 /* Future timestamp */ || age > maxAgeMillisecs /* Too old. */)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.readPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// Listeners are told about the playlist before onHandleIntent stores it in
					// currentPlaylist and sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the status persisted by setStatus and returns UNKNOWN when no status has been stored
	 * yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_NAME,
				Context.MODE_PRIVATE);

		if (settings != null && settings.contains(PLAYLIST_STATUS)) {
			// Enum.valueOf throws IllegalArgumentException if the stored string names no
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Every ACTION_ and BROADCAST_ name in this class starts with this prefix. The EXTRA_ keys do
	 * not.
	 */
	public static String getActionPrefix () {
		return PLAYLIST_MANAGER_NAME + ".";
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio272837_PlaylistManager() {
		super("Audio272837_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While saving, the current loader is the save loader, so it is not cancelled and a save
		// in progress is not cut off.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each action sets its in-progress status first, so the static queries see the work as
		// under way. Every outcome ends with exactly one broadcast, either a success action or
		// BROADCAST_ERROR.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent, because createLoadIntent
				// always sets 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
				if (filename != null && ! "".equals (filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load returns, because a cancel can arrive from the main
					// thread while the load is still running.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio272837_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast (broadcastIntent);
						}
						return;
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio272837_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why the load failed: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader failed without changing the
						// status.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast (broadcastIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final String filename;
				// The static field is read once, so a concurrent setCurrentPlaylist cannot swap
				// the playlist partway through the expansion.
				final Playlist playlistToExpand = currentPlaylist;
				final String playlistId;
				final int filesResourceId;
				final int titlesResourceId;
				final int descriptionsResourceId;
				final int trackTypeResourceId;
				final boolean saveAfterExpanding;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// A resource id that is absent from the intent arrives as 0, which
					// Resources.getStringArray cannot resolve.
					filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. In that case savePlaylist rejects it and
					// reports ERROR_SAVING.
					saveAfterExpanding = ! "".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								final String[] urls = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypeResourceId);
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.artwork = playlistToExpand.artwork;
								expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// The expander can be cancelled from the main thread during expand, so this check
				// comes before the result is used.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio272837_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the static one before the broadcast and
						// before any save.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast (broadcastIntent);
					}
					// After a save, the persisted status is the save's own result, SAVED or
					// ERROR_SAVING, not EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist (expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				savePlaylist (playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so the flags reach a load or
		// expand already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued to the worker, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isExpanding (ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expansion also counts as loading.
	 */
	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * An expansion counts as saving, since it can end in a save.
	 */
	static boolean isSaving (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Succeeds only with a non-null playlist and a non-empty filename. Any other input, or an
	 * IOException, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist (final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus (PlaylistStatus.SAVING);
			// This replaces the loader field, so a cancel or onDestroy acts on this save loader.
			loader = new Playlist.PlaylistLoader (playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save (this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio272837_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus in other components sees the new value before the
	 * next step or broadcast.
	 */
	private void setStatus (final PlaylistStatus code) {
		this.status = code;
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, code.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is always attached, so receivers can tell which step failed. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio272837_PlaylistManager.BROADCAST_ERROR);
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
}
