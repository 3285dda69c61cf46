/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager. onStartCommand runs before queuing and
 * handles cancel requests at once by flagging the active loader or expander. The processed
 * playlist is kept in a static field shared with other classes. The last status is written to
 * SharedPreferences so that the static isLoading/isSaving/isExpanding queries can read it from any
 * context. A save can run after an expand within the same request, and the current playlist must
 * be set before an expand or save request can succeed.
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

public class Audio269822_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and static caller. A successful load or expand replaces it, and the
	 * save action writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	private static final String ACTION_PREFIX = "com.mivorio.dev341420.app748147.Audio269822.PlaylistManager.";
	/**
	 * The action prefix minus its trailing dot, so "...PlaylistManager." becomes
	 * "...PlaylistManager". This names the preferences file read by getStatus and written by
	 * setStatus.
	 */
	private static final String PREFS_NAME = Audio269822_PlaylistManager.ACTION_PREFIX.substring(0,
			Audio269822_PlaylistManager.ACTION_PREFIX.length() - 1);

	private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app748147.PlaylistManager.extra.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Holds the same value last written to preferences and supplies the STATUS extra in
	 * broadcasts. It is volatile because onDestroy reads it on the main thread while the worker
	 * thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread between steps, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio269822_PlaylistManager() {
		super("Audio269822_PlaylistManager");
	}

	/**
	 * Reads the persisted status, or UNKNOWN when nothing is stored. The stored string must be a
	 * PlaylistStatus constant name, which setStatus ensures, because valueOf throws on any other
	 * string.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio269822_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}

	public static String getActionPrefix() {
		return Audio269822_PlaylistManager.ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return Audio269822_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio269822_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio269822_PlaylistManager.getStatus(context);
		// EXPANDING counts as both loading and saving, since an expand request can end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio269822_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio269822_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio269822_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context,
				Audio269822_PlaylistManager.class);
		intent.putExtra(Audio269822_PlaylistManager.EXTRA_FILENAME, fileName);
		// A maxAge of 0 makes loadPlaylist skip the freshness check, so this intent accepts a
		// saved playlist of any age. Without the extra, onHandleIntent would fall back to one day.
		intent.putExtra(Audio269822_PlaylistManager.EXTRA_MAX_AGE, 0L);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish even when the service is destroyed, while an
		// expander is always cancelled if it is still active.
		if (this.status != PlaylistStatus.SAVING) {
			// cancel a pending load unless a save is in progress
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Returns null when the load is cancelled or fails, or when the file is stale, missing or
	 * unreadable. Every case except cancel/fail records its own status. In the cancel/fail case
	 * the status stays at whatever the caller set, normally LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before load so that the age reflects the moment of the
				// request. Example: with maxAge 86400000 and a timestamp 25 hours old, age is
				// 90000000, which is greater than maxAge, so the status becomes STALE and the
				// method returns null. A timestamp in the future gives a negative age and is also
				// treated as stale.
				long dateNow = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					if (maxAge > 0) {
						long age = dateNow - this.loader.timestamp;
						if (age < 0 || age > maxAge) {
							this.setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					result = this.loader.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(result);
				} // else cancelled or timed out

			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be blocked in a load or expand.
		// That is why a cancel takes effect here, through the shared volatile fields, instead of
		// waiting in the queue.
		if (intent != null) {
			String action = intent.getAction();
			if (Audio269822_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio269822_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(Audio269822_PlaylistManager.EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(Audio269822_PlaylistManager.EXTRA_MAX_AGE, 86400000L);

				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = this.loadPlaylist(fileName, maxAge);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING through the error broadcast and never through
					// PLAYLIST_NOT_LOADED.
					if (cancelled || (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Audio269822_PlaylistManager.ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							Audio269822_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(Audio269822_PlaylistManager.EXTRA_FILENAME, fileName);
							broadcast.putExtra(Audio269822_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(Audio269822_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Audio269822_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcast.putExtra(Audio269822_PlaylistManager.EXTRA_FILENAME, fileName);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			} else if (Audio269822_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
				Playlist playlist = null;
				boolean saveAfter = false;

				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist source = Audio269822_PlaylistManager.currentPlaylist;
				if (source != null) {
					String id = source.id;
					// A missing id extra reads as 0, and Resources.getStringArray throws
					// NotFoundException for 0, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(Audio269822_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio269822_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio269822_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio269822_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(Audio269822_PlaylistManager.EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					saveAfter = (!"".equals(saveFilename)
							&& intent.getBooleanExtra(Audio269822_PlaylistManager.EXTRA_SAVE_AFTER, false));

					if (cancelled) {
						playlist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = source.description;
								this.expander.author = source.author;
								this.expander.imageUrl = source.imageUrl;
								this.expander.artwork = source.artwork;
								// The expander copies the source id, name and metadata and adds
								// tracks from the four parallel resource arrays, producing a new
								// playlist.
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// A cancel can arrive from onStartCommand while expand is running, so the
					// expander is checked again after it returns.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
						return;
					}

					if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist here, not the expanded one
						// that replaces currentPlaylist below.
						AudioService.onPlaylistExpanded(source);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Audio269822_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio269822_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(Audio269822_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfter) {
							this.savePlaylist(playlist, saveFilename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (Audio269822_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared current playlist is; when it is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = Audio269822_PlaylistManager.currentPlaylist;
				final String fileName = intent.getStringExtra(Audio269822_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(playlist, fileName);
			} else if (Audio269822_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// nothing to do; already handled in onStartCommand
			}
		}
	}

	/**
	 * Only a completed save returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);

			// The loader field is replaced so that onDestroy sees this save as the active loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(Audio269822_PlaylistManager.ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio269822_PlaylistManager.EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus in other components sees the new value as soon as
	 * this returns. Blocking is acceptable because this runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(Audio269822_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS is always present; the filename and playlist id extras are added only when they are
	 * non-null, so receivers must allow for either to be absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio269822_PlaylistManager.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio269822_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			broadcast.putExtra(Audio269822_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio269822_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}
}
