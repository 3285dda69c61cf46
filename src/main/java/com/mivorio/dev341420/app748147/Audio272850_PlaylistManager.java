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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Cancel
 * requests are acted on in onStartCommand, on the main thread, so they can reach a job already
 * running. Every status change is written to shared preferences so other components can read it
 * through readStatus without binding.
 */
public class Audio272850_PlaylistManager extends IntentService {

	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while the worker thread reads them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	// IntentService can perform
	// PLAYLIST actions. Helper methods
	// make it easy to create intents for
	// these actions.

	public static String getActionPrefix() {
		// SHARED_PREFERENCES_NAME is a compile-time constant, so it is inlined here even though it
		// is declared further down, and the action constants below get the full prefix.
		return SHARED_PREFERENCES_NAME + ".";
	}

	private static String getActionName(String name) {
		return getActionPrefix() + name;
	}

	// preferences file and key for the stored status

	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev341420.app748147.Audio272850.PlaylistManager";
	private static final String STATUS = "STATUS";

	// the Service is asked to perform the following actions

	private static final String ACTION_LOAD_PLAYLIST = getActionName("action.LOAD");
	private static final String ACTION_EXPAND_PLAYLIST = getActionName("action.EXPAND");
	private static final String ACTION_SAVE_PLAYLIST = getActionName("action.SAVE");
	private static final String ACTION_CANCEL_LOADING_PLAYLIST = getActionName("action.CANCEL");

	// parameters sent with request

	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// status is returned along with error broadcasts

	private static final String EXTRA_STATUS= "com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS";

	// playlist id is returned along with loaded and expanded broadcasts

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID";

	// callers can listen for the following broadcasts.

	private static final String ACTION_PLAYLIST_LOADED = getActionName("broadcast.PLAYLIST_LOADED");
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionName("broadcast.PLAYLIST_NOT_LOADED");
	private static final String ACTION_PLAYLIST_EXPANDED = getActionName("broadcast.PLAYLIST_EXPANDED");
	private static final String ACTION_PLAYLIST_SAVED = getActionName("broadcast.PLAYLIST_SAVED");
	private static final String ACTION_ERROR = getActionName("broadcast.ERROR");

	// Helper methods to make it easy to create intents for the actions this IntentService can perform.

	/**
	 * Creates an intent to perform ACTION_LOAD_PLAYLIST playlist action.
	 * The playlist in the file may be of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio272850_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		// 0 means any age is accepted. This overrides the 24 hour default that onHandleIntent uses
		// when the extra is missing.
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	public Audio272850_PlaylistManager() {
		super("Audio272850_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The cancel intent still reaches super.onStartCommand, so it is queued, and
			// onHandleIntent ignores it. The real work is setting these flags, which the running
			// job checks after it loads or expands.
			if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so that stopping the service does not cut off a write to
		// the file. Loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Loads playlist from file and broadcasts response.
	 * 
	 * @param filename	name of file to load playlist from
	 * @param maxAgeMillisec max age of playlist in file or 0 or less to allow any age
	 */
	private void onLoadPlaylist(String filename, long maxAgeMillisec) {

		// LOADING is persisted before the parameter check, so readers see the service as busy even
		// for a request that fails at once.
		setStatus(PlaylistStatus.LOADING);

		// check params
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}

		// load new playlist
		Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
		// Checked after loading, so a playlist read successfully is still thrown away if a cancel
		// arrived in the meantime.
		if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}

		// return whether playlist loaded
		if (playlist != null) {

			// loaded, so keep it as the current playlist and broadcast it

			Intent intent = createBroadcastIntent(ACTION_PLAYLIST_LOADED);
			if (intent != null) {
				// The static playlist is replaced only when a broadcast is actually sent.
				currentPlaylist = playlist;
				intent.putExtra(EXTRA_PARAM_FILENAME, filename);
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(intent);
			}

		} else {

			// not loaded, so broadcast failure to load

			Intent intent = createBroadcastIntent(ACTION_PLAYLIST_NOT_LOADED);
			if (intent != null) {
				// Carries the status loadPlaylist left behind, such as NOT_FOUND or STALE, so
				// receivers can tell why nothing was loaded.
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_PARAM_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Loads playlist from filename.
	 * 
	 * @return		playlist loaded from filename or null, if file doesn't exist or is out of date
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {

		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {

			// load playlist from file

			try {

				// The time is taken before opening the file, so reading time does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

					// check whether file is out of date

					long age;
					age = now - playlistStore.timestamp;

					// Example: maxAgeMillisec 86,400,000 (24 h) and a file saved 25 h ago gives
					// age 90,000,000, so the result is STALE. A negative age, meaning a saved time
					// in the future, is also stale unless any age is allowed.
					if (maxAgeMillisec <= 0 || (age >= 0 && age <= maxAgeMillisec)) {

						playlist = playlistStore.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onLoadPlaylist broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * Expands playlist and broadcasts response.
	 * 
	 * @param resIdFiles	file names to expand to
	 * @param resIdTitles	track titles
	 * @param resIdDescriptions track descriptions
	 * @param resIdTrackTypes	track types
	 * @param saveAfterExpanding	whether to save back to file after expanding
	 * @param filename		name of file to save playlist
	 */
	private void onExpandPlaylist(int resIdFiles, int resIdTitles, int resIdDescriptions, int resIdTrackTypes, boolean saveAfterExpanding, String filename) {

		setStatus(PlaylistStatus.EXPANDING);

		// check params

		Playlist currentPlaylist = getCurrentPlaylist();
		if (currentPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		// The id is taken before expanding, so error broadcasts can still identify the playlist.
		String playlistId = currentPlaylist.id;

		Playlist playlist = null;

		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlaylist.id);
			return;
		} else if (currentPlaylist != null) {

			Resources res = getResources();
			if (res != null) {

				expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

				if (expander != null) {

					// Each id must name a string-array resource. The extras default to 0, and
					// getStringArray throws Resources.NotFoundException for an id it cannot find.
					String[] files = res.getStringArray(resIdFiles);
					String[] titles = res.getStringArray(resIdTitles);
					String[] descriptions = res.getStringArray(resIdDescriptions);
					String[] trackTypes = res.getStringArray(resIdTrackTypes);

					// expand playlist and create playlist object from expanded tracks

					expander.author = currentPlaylist.author;
					expander.artwork = currentPlaylist.artwork;
					expander.description = currentPlaylist.description;
					expander.imageUrl = currentPlaylist.imageUrl;
					playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}

		// This catches a cancel that the main thread applied to the expander while expand was
		// running.
		if ((expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}

		// return whether playlist could be expanded

		if (playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(currentPlaylist);
			if (playlist != null) {
				Intent intent = createBroadcastIntent(ACTION_PLAYLIST_EXPANDED);
				if (intent != null) {
					Audio272850_PlaylistManager.currentPlaylist = playlist;
					intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(intent);
				}
			}

			// save playlist if requested

			if (saveAfterExpanding) {
				// Runs only after the expanded broadcast. saveAfterExpanding is already false when
				// the filename is empty.
				savePlaylist(playlist, filename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	/**
	 * Saves playlist and updates status or broadcasts error.
	 * 
	 * @param playlist	playlist to save
	 * @param filename	name of file to save playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// check params

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This replaces the loader field, and status is already SAVING, so onDestroy will not
		// cancel this save.
		playlistStore = new Playlist.PlaylistLoader(playlist);

		if (playlistStore == null) {
			return;
		}

		// save playlist to file

		try {

			playlistStore.save(this, filename);

			// return status
			setStatus(PlaylistStatus.SAVED);

			Intent intent = createBroadcastIntent(ACTION_PLAYLIST_SAVED);
			if (intent != null) {
				intent.putExtra(EXTRA_PARAM_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			}

			return;

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when save throws IOException. Success returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Create a broadcast intent of the specified action name and set up standard params.
	 * Can include additional params.
	 */
	private Intent createBroadcastIntent(String actionName) {
		Intent intent = new Intent();
		intent.setAction(actionName);
		// An intent's categories must all appear in a receiver's filter to match, so listeners
		// have to add CATEGORY_DEFAULT to their IntentFilter.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = createBroadcastIntent(ACTION_ERROR);
		if (intent != null) {
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				intent.putExtra(EXTRA_PARAM_FILENAME, filename);
			}
			if (playlistId != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcaster.sendBroadcast(intent);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
			// The 24 h default (86,400,000 ms) applies only when the extra is absent.
			// createLoadIntent always sends 0.
			final long maxAgeMillisec = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 24*60*60*1000);
			onLoadPlaylist(filename, maxAgeMillisec);

		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			final int resIdFiles = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
			final int resIdTitles = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
			final int resIdDescriptions = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
			final int resIdTrackTypes = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
			// An empty filename turns saving off. A null one passes through, and savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
			onExpandPlaylist(resIdFiles, resIdTitles, resIdDescriptions, resIdTrackTypes, saveAfterExpanding, filename);

		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
			onSavePlaylist(filename);

		} else if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * Saves the current playlist and updates status or broadcasts error.
	 * 
	 * @param filename	name of file to save playlist
	 */
	private void onSavePlaylist(String filename) {
		setStatus(PlaylistStatus.SAVING);
		// Saves the static playlist. If it is null, the result is ERROR_SAVING and an error
		// broadcast.
		savePlaylist(currentPlaylist, filename);
	}

	/**
	 * Saves status to preferences.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		// save to preferences

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, playlistStatus.name());
				// commit writes synchronously, so the new status is visible to readStatus as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// valueOf throws IllegalArgumentException for a stored name that is no longer a
			// PlaylistStatus constant, so renaming a constant breaks previously saved values.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Set current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether playlist expansion is busy.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted value, so it reflects the last status written, even after the
		// service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether playlist load or expansion is busy.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether playlist save or expansion is busy.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
