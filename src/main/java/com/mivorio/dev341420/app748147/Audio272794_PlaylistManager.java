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

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each
 * result goes out as a local broadcast, and the status is also stored in SharedPreferences so
 * getStatus can read it from other components.
 */
public class Audio272794_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread writes these fields while onDestroy and onStartCommand
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Static, so the playlist outlives this service instance between intents and stays reachable
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio272794_PlaylistManager() {
		super("Audio272794_PlaylistManager");
	}

	/**
	 * Sends a maximum age of 0, which turns off the staleness check in loadPlaylist. The one-day
	 * default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context paramContext, String paramString) {
		Intent localIntent = new Intent("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.action.LOAD", null, paramContext, Audio272794_PlaylistManager.class);
		localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", paramString);
		localIntent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return localIntent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper paramContextWrapper) {
		PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager", 0);
		if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
			localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return localPlaylistStatus;
	}

	static boolean isExpanding(ContextWrapper paramContextWrapper) {
		return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
		PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
		PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Action and broadcast names start with this prefix. Extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.";
	}

	/**
	 * Returns null on a stale file, a missing file or an I/O error, each with its own status. If
	 * the loader reports cancelled or failed, it also returns null and leaves the status as the
	 * caller set it (LOADING).
	 */
	private Playlist loadPlaylist(String paramString, long paramLong) {
		Playlist localPlaylist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader == null)
			return localPlaylist;
		try {
			long l1 = System.currentTimeMillis();
			this.playlistLoader.load(this, paramString);
			if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed())) {
				// Age of the stored playlist. With a one-day limit of 86,400,000 ms, a file
				// stamped 90,000,000 ms ago is STALE. A timestamp ahead of the clock gives a
				// negative age.
				long l2 = l1 - this.playlistLoader.timestamp;
				// A positive maximum age rejects playlists older than it (or dated in the future).
				if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// The file is read only after the age check passes. AudioService is notified
					// before the caller broadcasts.
					localPlaylist = this.playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(localPlaylist);
					return localPlaylist;
				}
			}else{
				return localPlaylist;
			}
			
		} catch (FileNotFoundException localFileNotFoundException) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}

	}

	/**
	 * A null playlist or a null or empty filename skips writing. It ends as ERROR_SAVING, and so
	 * does a failed write.
	 */
	private void savePlaylist(Playlist paramPlaylist, String paramString) {
		if ((paramPlaylist != null) && (paramString != null)
				&& (!"".equals(paramString))) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
			if (this.playlistLoader == null)
				return;
			try {
				this.playlistLoader.save(this, paramString);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent
						.setAction("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localIntent.addCategory("android.intent.category.DEFAULT");
				localIntent.putExtra(
						"com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
						paramString);
				this.broadcastManager.sendBroadcast(localIntent);
				return;
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(paramString, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is already in place when the broadcast
	 * that follows is sent.
	 */
	private void setStatus(PlaylistStatus paramPlaylistStatus) {
		this.status = paramPlaylistStatus;
		SharedPreferences localSharedPreferences = getSharedPreferences(
				"com.mivorio.dev341420.app748147.Audio272794.PlaylistManager",
				0);
		if (localSharedPreferences != null) {
			SharedPreferences.Editor localEditor = localSharedPreferences
					.edit();
			if (localEditor != null) {
				localEditor.putString("STATUS", paramPlaylistStatus.name());
				localEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status, so callers set it before calling. Filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String paramString1, String paramString2) {
		Intent localIntent = new Intent();
		localIntent
				.setAction("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(
				"com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS",
				this.status.name());
		if (paramString1 != null)
			localIntent.putExtra(
					"com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME",
					paramString1);
		if (paramString2 != null)
			localIntent
					.putExtra(
							"com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID",
							paramString2);
		this.broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist paramPlaylist) {
		currentPlaylist = paramPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any intent reaches onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is cancelled, but a save in progress is left to finish.
		if ((this.status != PlaylistStatus.SAVING)
				&& (this.playlistLoader != null)
				&& ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
		}
		if ((this.playlistExpander != null)
				&& ((this.playlistExpander.isPending()) || (this.playlistExpander
						.isRunning()))) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent paramIntent) {
		String[] arrayOfString = null;
		if (paramIntent != null) {
			String str1 = paramIntent.getAction();
			if ("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.action.LOAD".equals(str1)) {
				setStatus(PlaylistStatus.LOADING);
				String str5 = paramIntent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
				// Falls back to one day only when the extra is missing.
				long l = paramIntent.getLongExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
				if ((str5 == null) || ("".equals(str5))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(str5, null);
					return;
				} else {
					Playlist localPlaylist4 = loadPlaylist(str5, l);
					// A cancel that reached the flag, the loader or the expander overrides the
					// result from loadPlaylist with CANCELLED_LOADING.
					if ((!this.cancelled)
							&& ((this.playlistLoader == null) || (!this.playlistLoader
									.isCancelled()))
							&& ((this.playlistExpander == null) || (!this.playlistExpander
									.isCancelled()))) {
						if (localPlaylist4 != null) {
							Intent localIntent6 = new Intent();
							localIntent6.setAction("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent6.addCategory("android.intent.category.DEFAULT");
							// Replaced before the broadcast so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = localPlaylist4;
							localIntent6.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", str5);
							localIntent6.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
							this.broadcastManager.sendBroadcast(localIntent6);
						} else {
							Intent localIntent5 = new Intent();
							localIntent5.setAction("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent5.addCategory("android.intent.category.DEFAULT");
							// Receivers learn why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
							// when the loader was cancelled or failed.
							localIntent5.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS", this.status.name());
							localIntent5.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", str5);
							this.broadcastManager.sendBroadcast(localIntent5);
						}
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(str5, null);
					return;

				}

			}

			if ("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.action.EXPAND"
					.equals(str1)) {
				Playlist localPlaylist1 = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist was last loaded or expanded. If none is set, the
				// intent ends as ERROR_EXPANDING.
				Playlist localPlaylist2 = currentPlaylist;
				if (localPlaylist2 == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String str2 = localPlaylist2.id;
				// Missing ids default to 0. getStringArray throws for an id that names no string
				// array.
				int i = paramIntent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", 0);
				int j = paramIntent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", 0);
				int k = paramIntent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int m = paramIntent.getIntExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String str3 = paramIntent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
				int i1;
				// An empty filename turns off save-after-expand. A null filename does not, but
				// savePlaylist then reports ERROR_SAVING.
				if ("".equals(str3))
					i1 = 0;
				else
					i1 = paramIntent.getBooleanExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, localPlaylist2.id);
					return;
				} else {
					Resources localResources = getResources();
					if (localResources != null) {
						this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.name);
						if (this.playlistExpander != null) {
							String[] arrayOfString1 = localResources .getStringArray(i);
							arrayOfString = localResources .getStringArray(j);
							String[] arrayOfString3 = localResources .getStringArray(k);
							String[] arrayOfString4 = localResources .getStringArray(m);
							this.playlistExpander.author = localPlaylist2.author;
							this.playlistExpander.imageUrl = localPlaylist2.imageUrl;
							this.playlistExpander.description = localPlaylist2.description;
							this.playlistExpander.artwork = localPlaylist2.artwork;
							localPlaylist1 = this.playlistExpander.expand( arrayOfString1,arrayOfString, arrayOfString3,arrayOfString4).build();
						}
					}
				}
				// Checked after expanding, so an expansion cancelled midway is reported as
				// cancelled even if it returned a playlist.
				if ((this.playlistExpander != null)
						&& (this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, str2);
					return;
				}
				if(localPlaylist1!=null)
				{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(localPlaylist2);
						if(localPlaylist1!=null)
						{
							Intent localIntent1 = new Intent();
							localIntent1.setAction("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent1.addCategory("android.intent.category.DEFAULT");
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = localPlaylist1;
							localIntent1 .putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.PLAYLIST_ID",
											localPlaylist1.id);
							this.broadcastManager.sendBroadcast(localIntent1);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and SAVED or ERROR_SAVING.
						if (i1 != 0)
							savePlaylist(localPlaylist1, str3);
						return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, str2);
				return;
			}

			if ("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.action.SAVE"
					.equals(str1)) {
				// Set before the filename is checked, so a missing filename still ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String str4 = paramIntent
						.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, str4);
				return;
			}

			if ("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.action.CANCEL"
					.equals(str1));
		}

	}

	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
		// Cancellation is handled here so it takes effect before queued intents run.
		if ((paramIntent != null)
				&& ("com.mivorio.dev341420.app748147.Audio272794.PlaylistManager.action.CANCEL"
						.equals(paramIntent.getAction()))) {
			// Never reset in this instance, so any LOAD still queued here ends as
			// CANCELLED_LOADING.
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(paramIntent, paramInt1, paramInt2);
	}
}
