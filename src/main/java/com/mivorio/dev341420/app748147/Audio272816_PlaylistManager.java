/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, where each queued
 * intent is handled one at a time on a worker thread by onHandleIntent, which branches on the
 * action string. Progress goes into the status field and into shared preferences through
 * setStatus, so static helpers such as getStatus can read it without a service reference. Outcomes
 * are sent as local broadcasts. The latest loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand uses as its base and save writes out. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags that the worker checks between steps.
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

public class Audio272816_PlaylistManager  extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev341420.app748147.Audio272816.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev341420.app748147.Audio272816.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	/**
	 * These fields are written by the worker thread and read or cancelled from onStartCommand and
	 * onDestroy on the main thread, hence volatile. loader holds the load loader or the save
	 * loader, whichever was created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * A CANCEL intent sets this and nothing in this class clears it, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;	
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the persisted value that
	 * getStatus reads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance; load and expand replace it, and expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist;

	public Audio272816_PlaylistManager()
	{
		super("Audio272816_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the freshness check in loadPlaylist, so a saved playlist of any age is
	 * accepted.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio272816_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the value persisted by setStatus, so any component can query progress; gives UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = Audio272816_PlaylistManager.getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return Audio272816_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = Audio272816_PlaylistManager.getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is left alone while SAVING because savePlaylist reuses the loader field for
		// its own save loader.
		if(!(status == PlaylistStatus.SAVING) && loader!=null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
		}
		if(expander!=null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;
		String action;
		if(intent != null)
		{
			action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// Set before validation so the persisted status reads LOADING while the request is
				// in flight.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age defaults to 86400000 ms, which is 24 hours.
				long freshnessMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename==null || (filename.equals("")))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else{
					playlist = loadPlaylist(filename, freshnessMillis);
					// Checked after loading, so a cancel that arrived mid-load drops the result
					// even when a playlist was read, and currentPlaylist is left unchanged.
					if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist!=null)
					{
						if(playlist!=null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Reached when loadPlaylist returned null; EXTRA_STATUS then holds STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed without
						// throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}				
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever load or earlier expand left in currentPlaylist;
				// with none, the request ends in ERROR_EXPANDING.
				Playlist basePlaylist = currentPlaylist;
				if(basePlaylist!=null)
				{
					String basePlaylistId = basePlaylist.id;
					// All four array resource IDs must be passed; a missing extra yields 0, which
					// getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING
					// instead of writing anything.
					boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
					playlist = null;
					// A cancel received before this request ran stops it before any resources are
					// read.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);						
						return;
					}
					else
					{
						if(basePlaylist!=null)
						{
							Resources resources = getResources();
							if(resources!=null)
							{
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
								if(expander!=null)
								{
									String[] filenames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The result keeps the base playlist's id and name, passed to
									// the constructor, plus these four fields; its tracks come
									// from the four resource arrays.
									expander.author = basePlaylist.author;
									expander.description = basePlaylist.description;
									expander.imageUrl = basePlaylist.imageUrl;
									expander.artwork = basePlaylist.artwork;
									playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
								}					
							}
						}
					}
					if(expander!=null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if(playlist!=null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The listener receives the base playlist, not the expanded one.
						AudioService.onPlaylistExpanded(basePlaylist);
						if(playlist!=null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; 
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so the persisted status then
							// moves on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, saveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or an empty or missing
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));				
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent!=null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches running work at once instead of waiting behind it.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader!=null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}
				if(expander!=null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued through super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long freshnessMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader!=null)
		{
			try
			{
				// Taken before load so the age is measured from when this request began.
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled or failed load returns null and leaves the status unchanged.
				if(loader.isCancelled() || loader.hasFailed())
				{
					return result;
				}
				
				//else loading is complete, so check the age of the loaded playlist
				long playlistAge = loadStartTime - loader.timestamp;
				//a max age of 0 or less disables the age check
				if(freshnessMillis > 0 && (playlistAge < 0 || playlistAge > freshnessMillis))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// Only a fresh playlist is read. AudioService is notified after the status
					// becomes FRESH.
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);				
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch(FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}					
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist==null || filename==null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, which is why onDestroy does not cancel the loader
			// while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader!=null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}					
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit writes synchronously, so getStatus callers see the new value as soon as this
		// returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs!=null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the time of the call, so callers set the error status before
		// broadcasting.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId!=null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
