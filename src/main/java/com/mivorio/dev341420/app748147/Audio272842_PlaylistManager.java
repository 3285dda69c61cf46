/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the current playlist in a static field that load and expand replace and save writes out.
 * Each step records its progress as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so the static helpers can read it from any context without a service
 * instance. Each outcome goes out as a local broadcast carrying the filename, playlist id or
 * status name. Expansion needs a playlist already put in place by a load or setLoadedPlaylist, and
 * can chain into a save. A cancel intent is acted on in onStartCommand, before queuing, by
 * flagging the active loader and expander.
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

public class Audio272842_PlaylistManager extends IntentService {

	/**
	 * Private preferences file holding the name of the last status written by setStatus; the value
	 * stays until the next setStatus, even after the service stops.
	 */
	protected static final String PREFS_NAME = "com.mivorio.dev341420.app748147.Audio272842.PlaylistManager";
	protected static final String PREFS_KEY_STATUS = "STATUS";

	public static String getPrefix() {
		return "com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.";
	}

	private static final String ACTION_LOAD = "com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.action.CANCEL";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID";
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
	/**
	 * Carries a PlaylistStatus name in the not-loaded and error broadcasts.
	 */
	public static final String EXTRA_STATUS =
			"com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev341420.app748147.Audio272842.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance; load and expand replace it before
	 * broadcasting, and save writes whatever it holds.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy set its state to CANCEL
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelRequested;


	/**
	 * Builds the intent that queues a load of the named saved playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio272842_PlaylistManager.class);

		// Add load parameters. A max age of 0 accepts the saved file regardless of its age.

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public Audio272842_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audio272842_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the file was read, not cancelled or failed, and fresh enough;
	 * otherwise null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				long now = System.currentTimeMillis();

				// Throws FileNotFoundException

				loader.load(Audio272842_PlaylistManager.this, filename);

				// A cancelled or failed load sets no new status, so status stays LOADING and null
				// is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Is the local file too old to bother with?

					long lastModified = loader.timestamp;
					long ageMillis = (now - lastModified);
					// A maxAgeMillis of 0 or less skips the check; a timestamp in the future gives
					// a negative age and counts as stale. Example: with a max of 86,400,000 and a
					// file 90,000,000 ms old, the file is STALE and no playlist is read.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.readPlaylist(Audio272842_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException ignored) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Updates the field and persists the name so the static helpers see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so the stored status is on disk before the next
				// step runs.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread and may overlap a request still running on the worker thread.
	 */
	@Override
	public void onDestroy() {

		// If running save in another thread, it must complete

		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
			}
		}

		// The expander is cancelled even while saving.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						(long) (24 * 60 * 60 * 1000));

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {

					Playlist result = loadPlaylist(filename, maxAgeMillis);

					// A cancel that arrived mid-load wins over any result, so no playlist is
					// published.
					if (cancelRequested || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null) {
						if (result != null) {
							// Notify listeners that the playlist has been loaded

							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Assigned before sending, so receivers calling getLoadedPlaylist see
							// this playlist.
							loadedPlaylist = result;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {

						// Notify listeners that the playlist could not be loaded

						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader was cancelled or failed without throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist preExpanded = loadedPlaylist;

				if (preExpanded != null) {

					String playlistId = preExpanded.id;

					// Missing resource ids default to 0, which getStringArray cannot resolve.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename makes the first test true, so saveAfter can hold;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist postExpanded = null;

					// Returns before any expander is built, so the check below sees the previous
					// one, if any.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preExpanded.id);
						return;
					}
					else if (preExpanded != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander starts from the loaded playlist's id and name and
							// copies its author, description, image URL and artwork.
							expander = new Playlist.PlaylistExpander(preExpanded.id, preExpanded.name);
							if (expander != null) {
								// Throws NotFoundException

								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);

								expander.author = preExpanded.author;
								expander.description = preExpanded.description;
								expander.imageUrl = preExpanded.imageUrl;
								expander.artwork = preExpanded.artwork;

								postExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (postExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(preExpanded);

						// Notify listeners that the playlist has been expanded

						if (postExpanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							loadedPlaylist = postExpanded;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, postExpanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Save the playlist now it has been expanded

						if (saveAfter) {
							savePlaylist(postExpanded, filename);
						}
					}
					else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Nothing has been loaded, so there is no playlist id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is currently held; a null playlist or missing filename
				// ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// No action
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running load or
	 * expand at once instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}

				if (expander != null) {
					expander.cancel();
				}

				// The cancel intent is still passed to super and queued, where onHandleIntent
				// ignores it.
				stopSelf();
			}
		}

		// Not sticky

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Success sends PLAYLIST_SAVED and returns early; a null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing loader with one wrapping the playlist lets onDestroy and cancel requests
			// see the save in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				//  Throws IOException

				loader.save(Audio272842_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify listeners that the playlist has been saved

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Attaches the current status name so receivers can tell which step failed; the filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/**
	 * These read the persisted status, so they reflect the last step recorded even when no service
	 * instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Lets other code provide the playlist that ACTION_EXPAND and ACTION_SAVE work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
