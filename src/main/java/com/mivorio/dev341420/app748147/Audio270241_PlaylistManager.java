/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome as a local broadcast. Each action
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static is…()
 * queries can read progress without a service instance. A loaded or expanded playlist becomes the
 * static current playlist, which EXPAND and SAVE then act on, so those two need an earlier LOAD or
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * running loader and expander and stops the service.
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

public class Audio270241_PlaylistManager extends IntentService
{
	// Save/Load task
	private volatile Playlist.PlaylistLoader playlistLoader;
	// Expand task
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Broadcasting
	private LocalBroadcastManager broadcastManager;
	
	// Cancelled?
	private volatile boolean cancelled;
	
	// Current playlist
	private static Playlist currentPlaylist;
	
	public Audio270241_PlaylistManager()
    {
        // IntentService uses this string as the name of its worker thread.
        super("Audio270241_PlaylistManager");
    }
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.action.LOAD", null, context, Audio270241_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		
		return intent;
	}
	
	/**
	 * Returns null, leaving the status at LOADING, when the loader is cancelled or fails; also
	 * returns null with STALE, NOT_FOUND or ERROR_LOADING for an old file, a missing file or an
	 * I/O error.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
		{
			return null;
		}
		
		try
		{
			// The time is taken before loading, so the load's own duration does not count toward
			// the age.
			long now = System.currentTimeMillis();
			
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
			{
				return null;
			}
			
			long age = now - playlistLoader.timestamp;
			
			// With maxAge 86400000 and a file saved two days earlier, age is 172800000, which
			// exceeds maxAge, so the result is STALE. A negative age, meaning a timestamp in the
			// future, is also treated as stale.
			if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
			{
				// Too old
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = playlistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService hears of the playlist before onHandleIntent publishes it as current.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is an IOException, so it must be caught first to get its own
			// NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null)
		{
			if (pref.contains("STATUS"))
			{
				String sstatus = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(sstatus);
			}
		}
		return result;
	}

	public static String getPrefix()
	{
		// Matches the start of the action and broadcast names, but not the extra keys, which use a
		// shorter prefix.
		return "com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null playlist, null filename or empty filename all fail before anything is written.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set here as well as in the SAVE branch, so the save-after-expand path also records
		// SAVING.
		setStatus(PlaylistStatus.SAVING);
		
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
		{
			return;
		}
		
		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
			
			// Receivers get the filename that was written.
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so the stored value is current before the next step and
	 * before any static status query.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the field, so callers set the failing status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStoredStatus(context);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStoredStatus(context);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}
	
	// Lifecycle
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is flagged to
		// cancel.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if ((playlistLoader.isPending()) || (playlistLoader.isRunning()))
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}
			}
		}
		
		if (playlistExpander != null)
		{
			if ((playlistExpander.isPending()) || (playlistExpander.isRunning()))
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.action.LOAD".equals(action))
		{
			// Set status
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
			// When the extra is missing, the default is 86400000 ms, which is 24 hours; 0 or less
			// disables the age check.
			long maxage = intent.getLongExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxage);
			// Cancellation is tested first, so a cancelled load is reported as CANCELLED_LOADING
			// even though loadPlaylist also returned null.
			if (this.cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist == null)
			{
				Intent broadcast = new Intent();
				
				broadcast.setAction("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The STATUS extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
				// when the loader reported failure.
				broadcast.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
				
				broadcastManager.sendBroadcast(broadcast);
			}
			else if (playlist != null)
			{
				Intent broadcast = new Intent();
				
				broadcast.setAction("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Published before the broadcast, so receivers that call getCurrentPlaylist see
				// the new playlist.
				currentPlaylist = playlist;
				
				broadcast.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", filename);
				broadcast.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if ("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.action.EXPAND".equals(action))
		{
			// Set status
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			
			// A local snapshot, so a later setCurrentPlaylist cannot change which playlist is
			// expanded; its id is kept for error broadcasts.
			final Playlist current = currentPlaylist;
			if (current == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String currentId = current.id;
			
			// In resource file
			int filesId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descsId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesId = intent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			String saveAsFilename = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
			// An empty filename turns off saving. A null filename still reads the flag, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = ("".equals(saveAsFilename) ? false :
					intent.getBooleanExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			}
			else if (current != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
					if (playlistExpander != null)
					{
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descs = resources.getStringArray(descsId);
						String[] types = resources.getStringArray(typesId);
						
						// The expanded playlist keeps the current playlist's author, artwork,
						// description and image URL.
						playlistExpander.author = current.author;
						playlistExpander.artwork = current.artwork;
						playlistExpander.description = current.description;
						playlistExpander.imageUrl = current.imageUrl;
						
						playlist = playlistExpander.expand(files, titles, descs, types).build();
					}
				}
			}
			
			// Checked after expand returns, since a CANCEL may arrive on the main thread while the
			// expander runs.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentId);
				return;
			}
			
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is told before currentPlaylist is replaced and before the broadcast
				// goes out.
				AudioService.onPlaylistExpanded(current);
				
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					
					broadcast.setAction("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = playlist;
					
					broadcast.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					
					broadcastManager.sendBroadcast(broadcast);
				}
				
				// Saving moves the stored status from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding)
				{
					savePlaylist(playlist, saveAsFilename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentId);
			}
		}
		else if ("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.action.SAVE".equals(action))
		{
			// Set status
			setStatus(PlaylistStatus.SAVING);
			
			// If no playlist is current, savePlaylist records ERROR_SAVING and broadcasts an
			// error.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.action.CANCEL".equals(action))
		{
			// Handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Intercepted here, before the intent is queued, so the cancel takes effect while a
			// long task runs instead of waiting behind it.
			if ("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				// Cancel both the load/save and the expand task
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any pending or running expander
				// again.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
