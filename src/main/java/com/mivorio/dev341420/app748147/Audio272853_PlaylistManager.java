/*
 * Runs playlist loading, expanding and saving as queued work on the single worker thread of an
 * IntentService, choosing the step by the action of each intent in onHandleIntent. Each step
 * records a PlaylistStatus in a private preferences file through setStatus, so the static query
 * methods can read progress from any context, and results go out as local broadcasts carrying the
 * filename, playlist id or status name. The playlist that was loaded or expanded is kept in a
 * static field shared by every instance, and later EXPAND and SAVE intents read it from there. A
 * cancel intent is caught in onStartCommand on the main thread, so it acts at once and does not
 * wait behind queued work; it flags the loader and expander so the handler stops and reports a
 * cancelled status.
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

public class Audio272853_PlaylistManager extends IntentService
{
	/**
	 * Must be declared before the constants that concatenate it, because static fields are set in
	 * order and a later declaration would make them start with "null".
	 */
	private static final String ACTION_PREFIX = getActionPrefix();

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast names reuse the action prefix followed by "broadcast.", so they never collide with
	 * the request actions.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys use their own prefix, distinct from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app748147.PlaylistManager.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Name of the preferences file that holds the single STATUS entry written by setStatus.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev341420.app748147.Audio272853.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Static so the playlist outlives one service instance and is shared process-wide through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and not reset anywhere in this class, so it stays true for the rest
	 * of this instance.
	 */
	private volatile boolean cancelled;

	public Audio272853_PlaylistManager()
	{
		// The name is used for the worker thread that runs onHandleIntent.
		super("Audio272853_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist; without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio272853_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev341420.app748147.Audio272853.PlaylistManager.";
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the parsed playlist, or null on cancel, load failure, staleness, a missing file or
	 * an I/O error. On cancel or failure the status is left as the caller set it (LOADING); the
	 * other cases set STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long droplistMaxAgeMillisecs)
	{
		Playlist result = null;
		PlaylistStatus downloadStatus = PlaylistStatus.UNKNOWN;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// Don't proceed if reading was cancelled or failed
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					return null;
				}

				// If a max age > 0 was given, reject a playlist that is older
				// than that or dated in the future
				long time = playlistLoader.timestamp;
				// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms before
				// now, age exceeds the limit and the playlist is rejected as STALE.
				long age = now - time;
				if(droplistMaxAgeMillisecs > 0)
				{
					// A negative age means the timestamp is later than now.
					if(age < 0)
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else if(age > droplistMaxAgeMillisecs)
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				// If we get this far, the playlist was fresh enough to load, so parse it
				result = playlistLoader.readPlaylist(this);
				downloadStatus = PlaylistStatus.FRESH;
				setStatus(downloadStatus);
				// Status is set to FRESH before AudioService is notified, so a status query made
				// from that call already sees FRESH.
				AudioService.onPlaylistLoaded(result);
			}
			catch(FileNotFoundException e1)
			{
				downloadStatus = PlaylistStatus.NOT_FOUND;
				setStatus(downloadStatus);
			}
			catch(IOException e2)
			{
				e2.printStackTrace();
				downloadStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(downloadStatus);
			}
		}

		return result;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
	 * the playlist in a loader and writes it, then broadcasts PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the loader is assigned, so onDestroy will not mark this loader as
		// cancelled while it writes.
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null)
		{
			return;
		}
		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}
		catch(IOException e1)
		{
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the persisted status, so it works without a running service; it returns UNKNOWN when
	 * nothing is stored, and a stored name matching no constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus downloadStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains(STATUS))
			{
				String downloadStatusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				downloadStatus = PlaylistStatus.valueOf(downloadStatusName);
			}
		}
		return downloadStatus;
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this one sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The query helpers below compare only the persisted status, so they reflect the last step
	 * recorded and not whether a thread is alive.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStatus(ctxWrapper);
		if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStatus(ctxWrapper);
		if(status == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStatus(ctxWrapper);
		if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
		{
			return true;
		}
		return false;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onHandleIntent runs only after onCreate, so every broadcast sent from there has this
		// manager available.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop any loading, but never interrupt a playlist while it is being saved
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistLoader != null)
			{
				if(playlistLoader.isPending() || playlistLoader.isRunning())
				{
					// The loader is stopped by setting its state to CANCEL rather than by calling
					// a method.
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}
			}
		}
		if(playlistExpander != null)
		{
			if(playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the max age is one day: 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading and outranks any result, so a playlist
				// loaded during a cancel is discarded.
				if(cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null)
				{
					if(playlist != null)
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(resultIntent);
					}
				}
				else
				{
					// Includes the status so receivers can tell STALE, NOT_FOUND, ERROR_LOADING or
					// a still-LOADING failure apart.
					Intent resultIntent = new Intent();
					resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(resultIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// Expanding needs a current playlist; without one it ends with ERROR_EXPANDING and
				// no ids.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist originalPlaylist = getCurrentPlaylist();
				String originalPlaylistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpandint = false;
				if(originalPlaylist != null)
				{
					originalPlaylistId = originalPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; otherwise the boolean extra decides,
					// defaulting to false.
					saveAfterExpandint = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					playlist = null;
					return;
				}
				else if(originalPlaylist != null)
				{
					Resources resources = getResources();
					if(resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if(playlistExpander != null)
						{
							// Each of the four ids must name a string-array resource; the four
							// arrays are passed together to expand.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Metadata is copied from the current playlist so the expanded one
							// keeps its author, image, description and artwork.
							playlistExpander.author = originalPlaylist.author;
							playlistExpander.imageUrl = originalPlaylist.imageUrl;
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.artwork = originalPlaylist.artwork;

							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrived during expand wins over any playlist that was built.
				if((playlistExpander != null) && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(originalPlaylist);
					if(playlist != null)
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(resultIntent);
					}
					// Saving runs on the same worker thread, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if(saveAfterExpandint)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// SAVE always writes whatever the shared current playlist is at this moment.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread while the worker may be busy, so the flags reach the
				// running loader or expander directly.
				cancelled = true;
				if(playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stopping the service also leads to onDestroy, which cancels any pending or
				// running expander.
				stopSelf();
			}
		}
		// The superclass still queues this intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
