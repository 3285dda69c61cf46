/*
 * Runs playlist work on an IntentService worker thread and reports each result through
 * LocalBroadcastManager intents. onHandleIntent branches on the action: LOAD reads a file with
 * Playlist.PlaylistLoader and rejects it if it is older than a maximum age, EXPAND builds a new
 * playlist from the static currentPlaylist plus four string-array resources, and SAVE writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in the status field and in
 * private SharedPreferences, so the static isLoading/isExpanding/isSavingOrExpanding helpers can
 * ask about progress from any context. CANCEL is handled in onStartCommand on the main thread,
 * where it flags and cancels the loader or expander in flight.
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

public class Audio272846_PlaylistManager extends
		IntentService {

	private static final String ACTION_LOAD =
			"com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
			"com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS";

	private static final String ACTION_PLAYLIST_LOADED =
			"com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR =
			"com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Static, so it is shared by every instance of the service. EXPAND and SAVE read it, so a LOAD
	 * or setCurrentPlaylist must set it first; otherwise they end in ERROR_EXPANDING or
	 * ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;

	private static final String PLAYLISTS_SHARED_PREFS_NAME =
			"com.mivorio.dev341420.app748147.Audio272846.PlaylistManager";
	/**
	 * The only key written to the prefs file; it holds PlaylistStatus.name() so that readStatus
	 * can restore the value with valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;

	public Audio272846_PlaylistManager() {
		super("Audio272846_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAgeMillisecs > 0. Intents built without this extra fall back to 86400000 ms in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio272846_PlaylistManager.ACTION_LOAD, null,
				context, Audio272846_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws. On cancel or hasFailed
	 * no status is set here, so it stays LOADING and the caller decides. Example: max age 86400000
	 * with a timestamp 90000000 ms old gives age > max, so STALE and null. A negative age, meaning
	 * a timestamp after now, is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			PlaylistStatus status = null;
			try {
				// now is taken before load runs, so the time spent loading is not counted in the
				// age.
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (fileLoader.isCancelled()) {
					return playlist;
				}
				if (fileLoader.hasFailed()) {
					return playlist;
				}
				long ageMillisecs = now - fileLoader.timestamp;

				if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = fileLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Only the two catch blocks reach here; this local status shadows the field.
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PLAYLISTS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Each ACTION_ constant, both requests and broadcasts, starts with this string, so receivers
	 * can match them by prefix. The EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev341420.app748147.Audio272846.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException. Success sets SAVED and broadcasts PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						EXTRA_FILENAME,
						filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus from another context sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLISTS_SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the status field as it is at call time, so each caller runs setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path needs this instance. IntentService runs onCreate before it handles
		// any intent.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Pending or running loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING
				&& fileLoader != null
				&& (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoading is already true
				// during validation.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(Audio272846_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillisecs = intent
						.getLongExtra(
								Audio272846_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any one of the three cancel signals turns the result into CANCELLED_LOADING,
					// even when a playlist was read.
					if (cancelled
							|| (fileLoader != null && fileLoader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(
								PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(
												ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(
										Intent.CATEGORY_DEFAULT
										);
								// currentPlaylist is replaced only after a successful load.
								currentPlaylist = playlist;
								broadcastIntent
										.putExtra(
												EXTRA_FILENAME,
												filename);
								broadcastIntent
										.putExtra(
												EXTRA_PLAYLIST_ID,
												playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

						} else {
							// The status extra is whatever loadPlaylist left, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(
											ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT
									);
							broadcastIntent
									.putExtra(
											EXTRA_STATUS,
											status.name());
							broadcastIntent
									.putExtra(
											EXTRA_FILENAME,
											filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist newPlaylist = null;
					// The id is captured up front so that error broadcasts name the source
					// playlist.
					String playlistId = playlist.id;
					// Each resource id defaults to 0. getStringArray throws
					// Resources.NotFoundException for an id with no resource, so the caller must
					// supply all four.
					int fileListResId = intent
							.getIntExtra(
									Audio272846_PlaylistManager.EXTRA_FILES_RES_ID,
									0);
					int titlesListResId = intent
							.getIntExtra(
									Audio272846_PlaylistManager.EXTRA_TITLES_RES_ID,
									0);
					int descriptionsListResId = intent
							.getIntExtra(
									Audio272846_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesListResId = intent
							.getIntExtra(
									Audio272846_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
									0);
					String filename = intent
							.getStringExtra(Audio272846_PlaylistManager.EXTRA_FILENAME);
					// An empty filename disables the save. A null filename passes this check, and
					// savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											Audio272846_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
											false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (expander != null) {
								String[] fileList = resources
										.getStringArray(fileListResId);
								String[] titlesList = resources
										.getStringArray(titlesListResId);
								String[] descriptionsList = resources
										.getStringArray(descriptionsListResId);
								String[] trackTypesList = resources
										.getStringArray(trackTypesListResId);
								// The source playlist's metadata is copied onto the expander
								// before expand builds the new playlist.
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.artwork = playlist.artwork;
								newPlaylist = playlistExpander
										.expand(fileList, titlesList,
												descriptionsList,
												trackTypesList).build();
							}
						}
					}
					// A cancel that arrives during expansion wins even if newPlaylist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(
								PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(
								PlaylistStatus.EXPANDED);
						// The source playlist, not newPlaylist, is passed here, before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(
											ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent
									.putExtra(
											EXTRA_PLAYLIST_ID,
											newPlaylist
													.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// savePlaylist overwrites EXPANDED with SAVING, then with SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist,
									filename);
						}
					} else {
						setStatus(
								PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(Audio272846_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
