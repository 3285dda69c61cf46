/*
 * Runs playlist work as an IntentService: load, expand and save requests arrive as intents and run
 * one at a time on the worker thread, each ending in a local broadcast through
 * LocalBroadcastManager. A playlist that loads or expands successfully becomes the static
 * currentPlaylist, which expand and save then read as their input. Each call to setStatus writes
 * the status both to a field and to a SharedPreferences file, so the static getStatus helpers can
 * read it from any context. Cancel is taken in onStartCommand on the main thread, and it raises
 * volatile flags that the worker checks after each load or expand returns.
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

public class Audio272813_PlaylistManager extends IntentService
{
	
	/**
	 * SUFFIX is the start of every action and broadcast name, and it is also the name of the
	 * preferences file that holds the status.
	 */
	private static final String SUFFIX = "com.mivorio.dev341420.app748147.Audio272813.PlaylistManager";
	private static final String ACTION_BASE = SUFFIX + ".action.";
	private static final String BROADCAST_BASE = SUFFIX + ".broadcast.";
	private static final String STATUS = "STATUS";

	/**
	 * Extra keys use their own base, so they do not start with the prefix returned by
	 * getActionPrefix.
	 */
	private static final String EXTRA_BASE = "com.mivorio.dev341420.app748147.PlaylistManager.extra.";

	static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";

	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * These fields are volatile because the worker thread and the main-thread callbacks
	 * (onStartCommand, onDestroy) both read and write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	
	/**
	 * The field is static, so the playlist outlives this service instance and callers of
	 * getCurrentPlaylist share it. It is replaced only on a successful load or expansion, or
	 * through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Every ACTION_ and BROADCAST_ name begins with this string, so a receiver can match all of
	 * them by prefix.
	 */
	public static String getActionPrefix()
	{
		return SUFFIX + ".";
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
	 * accepted. An intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio272813_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio272813_PlaylistManager()
	{
		super("Audio272813_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * IntentService queues intents behind the running one, so a cancel handled only in
	 * onHandleIntent would wait until the work it should stop had finished. Handling it here
	 * raises the flags at once. The intent is still passed on to super, and onHandleIntent does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A save also runs through the loader field, so while the status is SAVING the loader is left
	 * to finish writing.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one
				// day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return; // EXIT
				}
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// This is checked after loadPlaylist returns because a cancel may have arrived on
				// the main thread while it ran. A cancelled load then reports CANCELLED_LOADING
				// through the error broadcast, not the not-loaded one.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return; // EXIT
				}
				// The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING when the loader failed without throwing.
				if (playlist == null)
				{
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(localIntent);
				}
				else
				{
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before sending, so a receiver that calls
					// getCurrentPlaylist sees the new playlist.
					currentPlaylist = playlist;
					localIntent.putExtra(EXTRA_FILENAME, fileName);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion uses the last loaded or expanded playlist as its template and fails at
				// once if there is none.
				Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return; // EXIT
				}
				final String templatePlaylistId = templatePlaylist.id;
				// Each resource id defaults to 0 when its extra is absent, and goes straight to
				// getStringArray in expandPlaylist.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String savedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, not empty, so it passes this test. savePlaylist then
				// rejects it with ERROR_SAVING.
				boolean shouldSavePlaylistAfterExpanding = !"".equals(savedPlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist playlist;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylist.id);
					playlist = null;
					return;
				}
				else
				{
					playlist = expandPlaylist(templatePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				// The expander may have been cancelled from onStartCommand while expand ran. That
				// case reports CANCELLED_EXPANDING with the template id.
				if ((expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylistId);
					return; // EXIT
				}
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, templatePlaylistId);
					return;
				}
				// AudioService is told about the template playlist, not the expanded one, before
				// the expanded broadcast goes out.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(templatePlaylist);
				if (playlist != null)
				{
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// From here on, the expanded playlist replaces the template as
					// currentPlaylist.
					currentPlaylist = playlist;
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
				// Saving runs inside this same request, so the status moves from EXPANDED to
				// SAVING, then to SAVED or ERROR_SAVING.
				if (shouldSavePlaylistAfterExpanding)
				{
					savePlaylist(playlist, savedPlaylistFileName);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever currentPlaylist holds now. If it holds nothing, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename, then wraps the playlist in a new loader
	 * and writes it with save. Success sends PLAYLIST_SAVED with the filename, while an
	 * IOException falls through to ERROR_SAVING and the error broadcast. Keeping the loader in the
	 * field lets onDestroy see it, and the SAVING status stops onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return; // EXIT
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(localIntent);
			// Returning here skips the error reporting that follows the catch.
			return; // EXIT
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns null when there is no template or no resources. Otherwise it builds an expander from
	 * the template's id and name, copies the template's description, artwork, author and image
	 * URL, and expands the four string arrays into a new playlist. The expander is kept in a field
	 * so a cancel can reach it mid-expansion.
	 */
	private Playlist expandPlaylist(Playlist templatePlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		if (templatePlaylist == null)
		{
			return null;
		}
		Resources resources = this.getResources();
		if (resources == null)
		{
			return null;
		}

		this.expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
		if (this.expander == null)
		{
			return null;
		}
		String[] files = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] trackTypes = resources.getStringArray(trackTypesResId);
		expander.description = templatePlaylist.description;
		expander.artwork = templatePlaylist.artwork;
		expander.author = templatePlaylist.author;
		expander.imageUrl = templatePlaylist.imageUrl;
		Playlist explodedPlaylist = expander.expand(
			files,
			titles,
			descriptions,
			trackTypes).build();
		return explodedPlaylist;
	}
	
	/**
	 * Returns the stored playlist only when it loaded, was neither cancelled nor failed, and
	 * passed the age check. Every other exit returns null. The stale, missing-file and I/O-error
	 * exits set a status saying why, while cancel or failure leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader == null)
		{
			return null;
		}
		try
		{
			// The time is taken before loading, so age is measured from the start of the request.
			long currentTimeMillisecs = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed())
			{
				return playlist; // EXIT
			}
			long ageMillisecs = currentTimeMillisecs - loader.timestamp;
			// Age is now minus the saved timestamp. With the one-day limit of 86,400,000 ms, a
			// file saved 90,000,000 ms ago is STALE. A timestamp in the future gives a negative
			// age and is also STALE. A limit of 0 or less skips the check.
			if (maxAgeMillisecs > 0L && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return null; // EXIT
			}
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// gives NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Writes the status to the field and to preferences. commit writes synchronously, so a
	 * getStatus call made after this returns reads the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		this.status = playlistStatus;
		SharedPreferences prefs = this.getSharedPreferences(SUFFIX, Context.MODE_PRIVATE);
		if (prefs == null)
		{
			return; // EXIT
		}
		SharedPreferences.Editor prefsEdit = prefs.edit();
		if (prefsEdit == null)
		{
			return; // EXIT
		}
		prefsEdit.putString(STATUS, playlistStatus.name());
		prefsEdit.commit();
	}

	/**
	 * Reads the last status from preferences, or returns UNKNOWN when none was ever written.
	 * valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		prefs = contextWrapper.getSharedPreferences(SUFFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		{
			String defaultStatusName = PlaylistStatus.UNKNOWN.name();
			String statusName = prefs.getString(STATUS, defaultStatusName);
			return PlaylistStatus.valueOf(statusName);
		}
		else
		{
			return ret;
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so they can see the service's state from a context
	 * that holds no reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING
			|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING
			|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name. The filename and playlist id extras are
	 * added only when non-null, so receivers must allow for either one to be missing.
	 */
	private void broadcastError(String fileName, String templatePlaylistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (templatePlaylistId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, templatePlaylistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
}
