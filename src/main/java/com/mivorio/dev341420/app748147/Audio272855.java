/*
 * Runs a screen that lists a fixed set of audio tracks and drives playback through a bound
 * AudioService, with cache state kept in a bound AudioCacheService. The playlist is either built
 * at once from four resource arrays or loaded and expanded by the Audio272855_PlaylistManager
 * service, which hands the result back through its static last-playlist slot and a local
 * broadcast. Playback state reaches the screen through AudioServiceReceiver and the periodic
 * progressUpdater, and user actions go back to the service as start-service intents. Setting a
 * track as ringtone, notification or alarm sound passes through a write-settings step and a
 * storage-permission step, with pendingRingtoneType and pendingTrackIndex carrying the request
 * across those callbacks. A track info dialog runs a metadata task behind a progress dialog, and
 * its fields are saved and restored so the dialog survives recreation.
 */
package com.mivorio.dev341420.app748147;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio272855 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
	 * can be reached under the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Reconciles the cache records of each playlist item with the files on disk and with the
	 * playback service's current track. The background pass returns a Boolean that says whether
	 * any record was written, and the list is redrawn only when that is true and the task was not
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio272855 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Set to true whenever a cache flag or status is written, so an unchanged cache costs
			// no list redraw.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both preferences are read once per run; with offline caching off, every cached
				// record fails the availability check below and loses its cached flag.
				boolean isCached = CachePrefs.isOfflineEnabled();
				boolean isEnqueued = CachePrefs.isRetryEnabled();
				
				if (activity.audioService != null)
				{
					// Only when the screen's list matches the service's list is the service's
					// current item used; otherwise the empty placeholder is used, and the status
					// update further down still needs isCurrentPlaylist to be true.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
			
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
			
					int count = activity.playlist.size();
					for (int i=0; i<count; ++i)
					{
						// Checked before each item, so the cancel(true) issued in onStop ends the
						// pass at the next item instead of running to the end of the list.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemId = item.uri;
							boolean isCurrentTrack = item.matches(currentItem);
					
							if (activity.audioCacheService.hasItem(itemId))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
								// A record already flagged as cached keeps the flag only while
								// caching is on and its file still exists; a file removed from
								// storage, for example, turns the flag off.
								if (cacheItem.cached)
								{
									boolean ok = isCached && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!ok)
									{
										activity.audioCacheService.setItemFlag(itemId, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean ok = isCached && activity.isCachedFileAvailable(cacheItem.fileName);
									if (ok)
									{
										activity.audioCacheService.setItemFlag(itemId, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state comes from the record fetched before the writes above,
								// so it is the value seen at the start of this item's pass.
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued downloads are restarted only when the retry preference is
								// on, and only for items that can be cached and are not live
								// streams.
								if (isEnqueued && (itemState == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && (!item.type.isLiveStream()))
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (((itemState == CacheItem.CacheState.PLAYING) ||
									(itemState == CacheItem.CacheState.STREAMING)) &&
									(!isCurrentPlaylist || !isCurrentTrack))
								{
									activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
					
							// For the service's current track the status mirrors the service:
							// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
							// service leaves the status as it was.
							if (isCurrentPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound playback service only the file checks run; playback statuses
					// are left untouched.
					int count = activity.playlist.size();
					for (int i=0; i<count; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemId = item.uri;
							
							if (activity.audioCacheService.hasItem(itemId))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
								if (cacheItem.cached)
								{
									boolean ok = isCached && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!ok)
									{
										activity.audioCacheService.setItemFlag(itemId, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean ok = isCached && activity.isCachedFileAvailable(cacheItem.fileName);
									if (ok)
									{
										activity.audioCacheService.setItemFlag(itemId, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			// The result is boxed because the task is declared without type parameters and returns
			// Object.
			return new Boolean(changed);
		}
	
		@Override
		protected final void onPostExecute(Object taskResult)
		{
			// Runs on the main thread, so the adapter can be notified here directly.
			Boolean b = (Boolean)taskResult;
	
			if (!isCancelled() && b)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	
		/**
		 * A cancelled run does nothing, so the list is not redrawn from a partial pass.
		 */
		@Override
		protected final void onCancelled()
		{
		}
	}
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager localBroadcastManager;
	
	private static boolean ready = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Only set while the options menu has a refresh item, which onCreateOptionsMenu keeps only
	 * when needRefreshAction is true.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
	 * can start the spinner once the item exists; it is also saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Set when the playlist is loaded or expanded through the manager service, which is when the
	 * refresh action makes sense.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean retainedForConfigChange;

	/**
	 * These track info fields are written by showTrackInfo, saved in onSaveInstanceState and read
	 * back in onCreate, so dialog 2 can be rebuilt after the screen is recreated.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The inflated content of dialog 2, used by onPrepareDialog to fill the sections and by
	 * onSaveInstanceState to read the scroll position.
	 */
	private View trackInfoView;
	/**
	 * The item whose info is being fetched; saved as a parcelable so a fetch in progress is
	 * restarted after recreation.
	 */
	AudioItem pendingItem;
	InfoTask metadataTask;
	/**
	 * Holds the uri of the last live stream whose metadata fetch came back empty; isNewHtml
	 * compares against it so reopening that item does not fetch again.
	 */
	volatile String lastBadHtml;

	private Playlist playlist;
	private PlaylistLoader playbackHelper;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	private int toolbarColor;
	/**
	 * The value -1 means the theme color is not yet resolved; onCreate then asks AppInfo for it.
	 */
	int themeColor = -1;
	private String statusText;
	/**
	 * Holds 1, 2 or 3 for ringtone, notification or alarm while a ringtone request waits for a
	 * permission or settings result, and -1 when no request waits.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist position for the waiting ringtone request, or -1 when none.
	 */
	private int pendingTrackIndex = -1;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Start values until applyThemeColors replaces them from the theme or the toolbar swatch.
	 */
	private int primaryIconColor = 0xDFFFFFFF;
	private int secondaryIconColor = 0xDFFFFFFF;
	
	/**
	 * True once playbackConnection reports a connection.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection exists, so onStart does not bind
	 * twice and onStop knows it must unbind.
	 */
	private boolean serviceStartRequested = false;
	private boolean cacheServiceBound;
	
	/**
	 * Each menu flag is true here and is checked both when the menus are built and again when an
	 * item is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Toggled on every blinker tick to show or hide the current time.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate, or -1 when no display was returned.
	 */
	private int displayRotation = -1;
	
	/**
	 * Cleared in onCreate and by whichever of refreshList or onServiceConnected first consumes the
	 * autoplay request.
	 */
	private boolean autoPlayPending;
	/**
	 * Position from the launch intent's "AutoPlayTrack" extra, or -1 for none.
	 */
	private int autoPlayTrackIndex = -1;
	
	/**
	 * Builds "audio_event" by lowercasing the prefix and adding the suffix.
	 */
	private static String getEventName()
	{
		return ("Audio").toLowerCase() + "_event";
	}
	
	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the
	 * service maps the stored name to a path and the file's existence decides.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
			new File(audioCacheService.getPath(path)).exists();
	}
	
	/**
	 * The text is kept in statusText even when no view is found, so onSaveInstanceState can still
	 * save it; the view is looked up lazily because onStop and playTrack clear the cached
	 * reference.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * The checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream, and telephony present for ringtones only. The item, its folder and the type
	 * then go to SetRingtoneService, whose outcome arrives as a local broadcast.
	 */
	private void setAsSound(int index, int type)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are still allowed on devices without
					// telephony; only the ringtone type is refused there.
					if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));	
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException, so callers must map their own 1, 2, 3 codes first.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	/**
	 * Lazy lookup, as in setTrackTitle.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * The playlist's current index is moved first, then the item is read from the adapter. With a
	 * service present, the playlist, a zero start position and auto-resume off are handed over
	 * before the play intent with the index is sent. Without a service only the index changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		// Relies on onCreate having set recyclerView; refreshList installs the adapter, and a
		// missing adapter leaves the item null so nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the reference makes updatePlaybackUi take the title from the service
				// again instead of keeping the old text.
				trackTitleView = null;
				// When not yet bound, the same play intent is used to bind, and the UI refresh
				// happens in onServiceConnected instead of here.
				if (!serviceBound)
				{
					serviceStartRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}
	
	/**
	 * With title "Song", artist "A", no album and year "1999" this builds "Song (A, 1999)". A
	 * remote item then gets a space and its uri. Without a title only the uri is used. A non-empty
	 * result is wrapped in the listening_to string; an empty one is returned as is.
	 */
	private String describeItem(AudioItem item)
	{
		String itemDesc = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean valid1 = (artist != null) && (artist.length() > 0);
				boolean valid2 = (album != null) && (album.length() > 0);
				boolean valid3 = (year != null) && (year.length() > 0);
				// Each present part is joined with ", " inside the brackets; with only album "B"
				// and year "2001", "Song" becomes "Song (B, 2001)".
				if (valid1 || valid2 || valid3)
				{
					title += " (";
					if (valid1)
					{
						title += artist;
						if (valid2)
						{
							title += ", " + album;
						}
						if (valid3)
						{
							title += ", " + year;
						}
					}
					else if (valid2)
					{
						title += album;
						if (valid3)
						{
							title += ", " + year;
						}
					}
					else if (valid3)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isRemote())
				{
					// The title is never empty at this point, so the uri always follows a single
					// space.
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				itemDesc = title;
			}
			else
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					itemDesc = item.uri;
				}
			}
		}
		return itemDesc.length() > 0 ? getString(R.string.listening_to, itemDesc) : "";
	}
	
	/**
	 * The playlist travels through the manager's static last-playlist slot, not through the
	 * intent; the intent carries only the file name to write.
	 */
	private void savePlaylistState()
	{
		Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272855.PlaylistManager.action.SAVE", null, this, Audio272855_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272855_playlist.json");
		Audio272855_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Maximum age is in milliseconds; the answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272855.PlaylistManager.action.LOAD", null, this, Audio272855_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272855_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Builds a playlist shell carrying the name, source, current shuffle and repeat modes and
	 * owner class, stores it in the manager's static slot, and asks the service to fill it from
	 * the four resource arrays and save it. The refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		// The application context is used so the request does not hold a reference to this screen.
		Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio272855.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272855_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio272855/playlist_748147_341420_272855";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio272855_PlaylistManager.setLastPlaylist(newPlaylist);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272855_track_files);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272855_track_titles);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272855_track_descriptions);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272855_track_types);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio272855_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
	 * position written by saveListIndex and finally consumes any autoplay request.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272855));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences(0) is this screen's private file, separate from the file returned by
		// getPrefs that holds the modes.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int idx = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(idx);
			}
		}
		
		// Autoplay needs both a playlist and a service; when the service is not yet bound the
		// flags stay set for onServiceConnected.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Starts only when the service is stopped, or paused on a different playlist, so a
				// track already playing or paused on this list is left alone; the request is
				// cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else
			{
				if (autoPlayPending)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Negative positions, as from a row with no adapter position, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id carries the position, which
	 * onContextItemSelected decodes; an invalid position builds no menu at all.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist == null) || (!playlist.isValidIndex(position)))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// The track info entry is added only for a real item, while the header falls back to a
			// generic title when the item is null.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is hidden on devices without telephony, matching the refusal in
		// setAsSound.
		if (ringtoneMenuEnabled && isPhoneAvailable())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Before Android M there is no runtime write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * The request is stored first; OK opens the system write-settings page for this package with
	 * request code 50, which onActivityResult matches. Cancel, back or any other button clears the
	 * stored request.
	 */
	private void requestWriteSettings(int type, int location)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = location;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEUTRAL:
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
			 	public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	/**
	 * The ringtone type code is also used as the permission request code, so
	 * onRequestPermissionsResult can map 1, 2 or 3 back to a sound type. When storage permission
	 * is already granted the sound is set at once and the stored request cleared.
	 */
	private void requestSetRingtone(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog is shown only when the system reports one is due; otherwise the
			// permission is requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio272855.this, 
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEUTRAL:
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Type codes other than 1 to 3 set nothing but still clear the stored request.
			switch (type)
			{
				case 1: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Replaces the refresh action with an indeterminate progress view; with no menu item yet, the
	 * request is recorded in refreshAnimating for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}
	
	/**
	 * Restores the normal refresh icon and clears any recorded request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimating = false;
	}
	
	/**
	 * True when the service holds a playlist that isSameAs this screen's list, whether or not
	 * anything is currently playing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private boolean isPhoneAvailable()
	{
		// Can this phone make phone calls, or is this a Wi-Fi only tablet?
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The stored name defaults to OFF when absent, and valueOf throws on an unknown name; the
	 * playlist or service fallback is used only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String repeatStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
		}
		if (repeatMode == null)
		{
			repeatMode = (playlist != null) ? playlist.repeatMode :
				(audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String shuffleStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleStr);
		}
		if (shuffleMode == null)
		{
			shuffleMode = (playlist != null) ? playlist.shuffleMode :
				(audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
	 * primary color, and ALL_TRACKS the plain icon in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist, redraws the indicator and stores the name
	 * with commit, which writes synchronously, then shows the toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * SHUFFLE only recolors the indicator, keeping whatever drawable it already shows.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Switching to SHUFFLE reorders this screen's playlist; the service's playlist is reshuffled
	 * only when its order differs from that new order, so a list sharing the same order is not
	 * shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0, and also the playlist's
	 * playback state name and current index.
	 */
	private void saveListIndex()
	{
		if (layoutManager != null)
		{
			int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (idx == RecyclerView.NO_POSITION)
			{
				idx = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", idx);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Holds the repeat and shuffle modes, separate from the getPreferences(0) file used for the
	 * scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", 0);
	}
	
	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	// Moves the service over to a newly loaded playlist, keeping its current track when the lists match
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service already holds this screen's current playlist object, its index
				// is left as is; otherwise the new list is adopted only if it isSameAs the
				// service's list.
				if (!servicePlaylist.isIdenticalTo((Object)playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int svcIndex = servicePlaylist.getCurrentIndex();
					// When the service's index is -1 or points at a different item than the one
					// playing, the playing item is looked up in the new list, first as an item and
					// then by uri; for example a track moved from position 3 to 5 by a reload is
					// found again at 5.
					if ((svcIndex == -1) || !(AudioItem.areSame(servicePlaylist.getItem(svcIndex), audioService.getCurrentItem())))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							svcIndex = newPlaylist.indexOf(item);
							if (svcIndex == -1)
							{
								svcIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							svcIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(svcIndex))
					{
						newPlaylist.setCurrentIndex(svcIndex);
					}
				}
				// The new list takes the service's state so the list and its rows show the real
				// playback state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached also when the service had no playlist, which hands it the new list directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio272855_activity_title);
	}
	
	/**
	 * Reacts to the playback service binding: updates the UI, restarts the blinker when paused on
	 * this list, then either gives the service this playlist or adopts the service's own copy.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef; the null checks below cover a
			// reference that yields null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if ((audioService != null) && isCurrentPlaylistPlaying())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist or an empty one receives this screen's list.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
					else if (playlist.isSameAs(servicePlaylist))
					{
						// When both describe the same list, the screen switches to the service's
						// object so index and order stay in step with playback.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
					
					// Autoplay is consumed here too, with the same check as in refreshList.
					// Whichever of the two first runs with both a playlist and a service present
					// uses it.
					if (autoPlayTrackIndex >= 0)
					{
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						{
							playTrack(autoPlayTrackIndex);
						}
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Indicators are redrawn from the stored modes once the service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is reset; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Pause shows only when the service is playing this screen's list; otherwise play shows, so
	 * with both buttons present exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean b = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (b)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (b)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * On binding, the service switches to the shared cache file and preloads this screen's own
	 * cache file; on disconnect the playback helper reference is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preload("Audio272855_cache.dat");
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			playbackHelper = null;
		}
	};
	
	/**
	 * The seek bar is looked up on each call because onStop clears it. With the service on this
	 * list, the bar gets the duration as its maximum, the position and times, a user-drag listener
	 * and the play or pause button; otherwise everything resets to "0:00", the no-track title and
	 * a disabled bar.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean enabled = (audioService != null) && isCurrentPlaylistPlaying();
			if (enabled)
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
	
					// The service's title is used only when no title view is cached, no text is
					// set or the text is the no-track string, so an error message or other text
					// set earlier is kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
						
					int pos = audioService.getPosition();
					
					// A position of -1 is shown as 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int dur = audioService.getDuration();
					if (dur != -1)
					{
						setTotalTime(TimeFormatter.format(dur));
					}
					else
					{
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying())
					{
						// Starts the once-per-second position refresh, which keeps rescheduling
						// itself while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek; programmatic setProgress calls from the
						// updater and receivers do not.
						if (fromUser && (audioService != null))
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setCurrentTime("0:00");
				setTotalTime("0:00");
				
				setTrackTitle(getString(R.string.no_track));
				
				stopBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Each run reads the position, updates the bar and time, and schedules itself one second later
	 * only while the service is still playing; a null seek bar after onStop ends the chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
						
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * The blinker is stopped only when the time view is known, and the view is left visible rather
	 * than in whatever blink phase it was.
	 */
	private void stopBlink()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Each tick flips the current time between visible and invisible; started when playback pauses
	 * on this list.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Play hands the playlist to the service and plays the playlist's current index; pause and
	 * stop send the matching actions. Previous and next go to the service when it is on this list,
	 * and otherwise only move the local index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Falls back to position 0 when there is no playlist.
					intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
				
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 matches the write-settings request; when granted, the stored request resumes at
		// the storage-permission step, and when refused it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
				{	
					requestSetRingtone(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Request codes 1 to 3 are the ringtone type codes from requestSetRingtone; any result,
	 * including ones passed to the superclass, clears the stored request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * The item id carries the list position and the group id the action. Groups 1 to 3 go through
	 * the write-settings check and then the storage check, 4 shares a description, 6 opens track
	 * info, and groups 11 to 19 act on the cache and playback services for the item at that
	 * position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int idx = item.getItemId();
		// An item id of -1 carries no position, so the superclass handles it.
		if (idx == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		Intent intent;
		boolean shareIntent;
		switch (item.getGroupId())
		{
			case 1: {
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(1, idx);
					}
					else
					{
						requestWriteSettings(1, idx);
					}
				}
				break;
			}
			case 2: {
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(2, idx);
					}
					else
					{
						requestWriteSettings(2, idx);
					}
				}
				break;
			}
			case 3: {
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(3, idx);
					}
					else
					{
						requestWriteSettings(3, idx);
					}
				}
				break;
			}
			case 4: {
				if (shareMenuEnabled)
				{
					intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(idx);
						if (audioItem != null)
						{
							String msg = describeItem(audioItem);
							if (msg.length() == 0)
							{
								// With no usable description the shared text names the app
								// instead.
								msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						// Dialog 3 is the progress dialog; onPrepareDialog starts the metadata
						// fetch for pendingItem.
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null)
					{
						if (audioItem.isCacheable() && (!audioItem.type.isLiveStream()))
						{
							// Builds a play intent for this position and playlist, plus a nested
							// PendingIntent that reloads the saved playlist, wraps the play intent
							// in a PendingIntent and asks the cache service to download with
							// autoplay. Each PendingIntent gets its own id from IdGenerator so
							// they do not replace one another.
							int requestCode = IdGenerator.nextId();
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", idx);
							playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio272855_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);
							}
							Intent loadIntent = Audio272855_PlaylistManager.createLoadIntent(this, "Audio272855_playlist.json");
							playIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingPlayIntent != null)
							{
								if (audioCacheService != null)
								{
									// The bound service is called directly; otherwise the same
									// request is sent as a start-service intent.
									audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
								}
								else
								{
									Intent downloadIntent = new Intent(
										"com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null)
					{
						if (audioItem.isCacheable() && (!audioItem.type.isLiveStream()))
						{
							if (audioCacheService != null)
							{
								// Downloads without autoplay, again through the bound service when
								// present or by intent otherwise.
								audioCacheService.downloadFile(audioItem.uri);
							}
							else
							{
								intent = new Intent(
									"com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 13: {
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null)
					{
						// Cancelling needs a bound cache service; without one the choice does
						// nothing.
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(idx);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause applies only when the chosen row is the current track of the playlist the
			// service is using.
			case 16: {
				if (audioService != null)
				{
					boolean samePlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
					boolean sameTrack = (playlist != null) && playlist.isCurrentIndex(idx);
					if (samePlaylist && sameTrack)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Stop follows the same current-track rule as pause.
			case 17: {
				if (audioService != null)
				{
					boolean samePlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
					boolean sameTrack = (playlist != null) && playlist.isCurrentIndex(idx);
					if (samePlaylist && sameTrack)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Resets the stored progress of the item to zero, also seeking to the start when it is
			// the service's current track; the local shareIntent only marks that the rows must be
			// redrawn.
			case 18: {
				if ((audioService != null) && (playlist != null))
				{
					shareIntent = false;
					boolean samePlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
					boolean sameTrack = (playlist != null) && playlist.isCurrentIndex(idx);
					if (samePlaylist && sameTrack)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						shareIntent = true;
						if (audioCacheService != null)
						{
							String uri = playlist.getUri(idx);
							audioCacheService.setProgress2(uri, 0);
						}
					}
					else if (audioCacheService != null)
					{
						String uri = playlist.getUri(idx);
						audioCacheService.setProgress2(uri, 0);
						shareIntent = true;
					}
					if (shareIntent)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if ((playlist != null))
				{
					AudioItem audioItem = playlist.getItem(idx);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							// Deletes the cached file through the bound service, or by intent when
							// the service is not bound.
							audioCacheService.deleteCache(audioItem.uri);
						}
						else
						{
							intent = new Intent(
								"com.mivorio.dev341420.app748147.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				// Group ids not handled here go to the superclass, and every handled group reports
				// the item as consumed.
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Inflates the music controls, wires the buttons and list, restores saved state and the
	 * autoplay request, then picks the playlist source: a load through the manager when the list
	 * is expandable, an immediate build from resources when not, or waiting for a manager already
	 * at work.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio272855_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 leaves the inflated layout with its own root id, which
			// onToolbarSwatchReady looks up.
			stub.setInflatedId(-1);
			View inflaterView = stub.inflate();
			if (inflaterView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		View prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		View nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size is declared so item changes need no full relayout of the list itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when the track info dialog was showing or still loading before a restart
		boolean trackInfoPending = false;
		// Keys here match those written in onSaveInstanceState; a restored pendingItem means a
		// fetch was in progress, so it counts as a pending dialog.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		if (themeColor == -1)
		{
			themeColor = AppInfo.getThemeColor(this);
		}
		
		// When the manager is not already loading or expanding, this screen starts the work
		// itself.
		if (!Audio272855_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio272855_track_types, R.array.Audio272855_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 milliseconds is one day; a pending or showing track info dialog passes
				// 0 instead.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio272855/playlist_748147_341420_272855";
				// A non-expandable list is built synchronously from the four resource arrays and
				// shown at once.
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio272855_track_files,
					R.array.Audio272855_track_titles,
					R.array.Audio272855_track_descriptions,
					R.array.Audio272855_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, the flags are worked out here; after
			// recreation they came from the saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio272855_track_types, R.array.Audio272855_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only expansion shows the spinner; loading does not.
			if (Audio272855_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 means no swatch color yet, so the toolbar theme supplies the colors.
		applyThemeColors(-1);
	}
	
	/**
	 * Binds the playback service once, registers the three local receivers once each, and
	 * refreshes the UI, which shows the disabled state until the service connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The start action also serves as the bind intent; serviceStartRequested blocks a second
		// bind while the first is pending.
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.Audio272855.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio272855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio272855.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio272855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio272855.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updatePlaybackUi();
	}
	
	/**
	 * -1 means the swatch has no title color, and the control background is then left as it was.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor)
	{
		if (titleColor != -1)
		{
			toolbarColor = titleColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bodyColor);
	}

	/**
	 * A color of -1 is taken from the toolbar theme, and when that theme attribute is 0 the
	 * previous primary color stays. The secondary color is derived from the primary through the
	 * same theme, and both are applied to every control.
	 */
	private void applyThemeColors(int primaryColor)
	{
		if (primaryColor == -1)
		{
			int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
				primaryIconColor = primaryColor;
			}
		}
		else
		{
			primaryIconColor = primaryColor;
		}
		
		secondaryIconColor = primaryIconColor;
		int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			secondaryIconColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext(this, attr), 
				primaryIconColor);
		}

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryIconColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryIconColor);
		}
		
		image = (ImageView)findViewById(R.id.prev);
		if (image != null)
		{
			image.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.next);
		if (image != null)
		{
			image.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			image.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			image.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryIconColor);
		}
	}

	/**
	 * Share stays as an always-shown action when enabled, and refresh is kept only when
	 * needRefreshAction is set; a spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem itemId2 = subMenu.findItem(itemId);
				if (itemId2 != null)
				{
					itemId2.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the default should a mode match none of the cases.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem itemId2 = subMenu.findItem(itemId);
				if (itemId2 != null)
				{
					itemId2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any running metadata fetch so its callback cannot show a dialog on a destroyed
	 * screen.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Repeat entries are handled only with a playlist present; shuffle entries apply the mode but
	 * report not handled, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled;
		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
				isHandled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				isHandled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				isHandled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				isHandled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				isHandled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.share:
				{
					String itemDesc = "";
					// With a track loaded in the service, its now-playing text is used unless it
					// is the no-track string, and a remote item's uri is appended; otherwise the
					// playlist's current item is described.
					if ((audioService != null) && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						if ((title != null) && (title.length() > 0))
						{
							if (!title.equals(getString(R.string.no_track)))
							{
								itemDesc = getString(R.string.listening_to, title);
							}
						}
						AudioItem item2 = audioService.getCurrentItem();
						if (item2 != null)
						{
							if (item2.isRemote())
							{
								if (itemDesc.length() > 0)
								{
									itemDesc += " ";
								}
								itemDesc += item2.uri;
							}
						}
					}
					else if (playlist != null)
					{
						if (playlist.getCurrentIndex() != -1)
						{
							AudioItem item2 = playlist.getCurrentItem();
							itemDesc = describeItem(item2);
						}
					}
					// Falls back to naming the app when nothing describes the track.
					if (itemDesc.length() == 0)
					{
						itemDesc = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, itemDesc);
					startActivity(intent);
				}
				isHandled = true;
				break;
			case R.id.goto_current_track:
				isHandled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				isHandled = true;
				break;
			// Saves the scroll position first so refreshList can restore it after the expanded
			// list arrives.
			case R.id.refresh:
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			default:
				isHandled = false;
		}
		if (!isHandled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
		}
		else
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Saves the scroll position on every pause and resets the configuration-change flag.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		saveListIndex();
		
		retainedForConfigChange = false;
	}
	
	/**
	 * Called by the framework while the screen is being recreated for a configuration change, so
	 * the flag is true during such a restart.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys read back in onCreate; the scroll position is read from the live dialog only
	 * while track info is showing, and otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View svTrackInfo = (View)trackInfoView.findViewById(R.id.scrollview);
			if (svTrackInfo != null)
			{
				trackInfoScrollY = svTrackInfo.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * For expandable lists, the manager's last status decides: EXPANDED expands again and SAVED
	 * reloads with a one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio272855_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * sync, unbinds, unregisters the receivers and clears cached views, so onStart and the lazy
	 * lookups start fresh.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if ((playlistExpandable) && (!Audio272855_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylistState();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceStartRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		if (blinker != null)
		{
			blinker.stop();
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Every broadcast is ignored while the service is not on this screen's list, so playback of
	 * another list does not touch this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}
			if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
				intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
				// valueOf throws on an unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					// Preparing shows the pause button, stops blinking and rewinds the time
					// display to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the bar and time, and blanks the title unless it already
					// shows the no-track string.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");							
						}
						break;
					// Playing reloads the whole playback UI, which also restarts the progress
					// updater.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused shows play and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
				}
				// Every state change redraws the rows so their per-item state follows playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no-track string; while stopped, any title arriving
				// after a non-no-track status is blanked instead.
				if ((title != null) && (title.length() != 0))
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							title = "";							
						}
					}
				}
				else
				{
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
				// A missing message leaves the title unchanged.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles results of the playlist manager, adopting a loaded or expanded list and keeping the
	 * service in step with it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app748147.Audio272855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced, since afterwards the comparison
				// would be against the new list; a service with no playlist counts as current.
				boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(playlist));
					
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio272855_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The stored modes override whatever the loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved back straight away.
					savePlaylistState();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
	
					updatePlaybackUi();
					if ((audioService != null) && isCurrentPlaylistPlaying())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev341420.app748147.Audio272855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list, so the list is built fresh.
				expandPlaylist();
			}
			else if ("com.mivorio.dev341420.app748147.Audio272855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as a load, but without a save because the expand request already
				// asked the manager to save, and the spinner is stopped even if no list came back.
				boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(playlist));
					
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio272855_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev341420.app748147.Audio272855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev341420.app748147.Audio272855.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws on an unknown status name; only ERROR_EXPANDING needs action,
					// stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Dialog 2 shows track info from an inflated view kept in trackInfoView; dismissing it clears
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch
	 * and removes the dialog so it is built anew next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							Audio272855.this.removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		
		return super.onCreateDialog(id);
	}
	
	/**
	 * For dialog 2 each optional section is shown only when its text is non-empty, and a title is
	 * always shown; for dialog 3 the fetch for pendingItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		final ScrollView svTrackInfo;
		
		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo)
				{
					View view = trackInfoView;
					if (view != null)
					{
						TextView tvTitle = (TextView)view.findViewById(R.id.title_text);
						if (tvTitle != null)
						{
							tvTitle.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
								(String)trackInfoTitle :
								getString(R.string.track_has_no_title));
						}
						
						View hdrArtist = view.findViewById(R.id.artist_heading);
						View linArtist = view.findViewById(R.id.artist_line);
						TextView tvArtist = (TextView)view.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if (hdrArtist != null)
							{
								hdrArtist.setVisibility(View.VISIBLE);
							}
							if (linArtist != null)
							{
								linArtist.setVisibility(View.VISIBLE);
							}
							if (tvArtist != null)
							{
								tvArtist.setText((trackInfoArtist != null) && (trackInfoArtist.length() > 0) ?
									(String)trackInfoArtist : "");
								tvArtist.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (hdrArtist != null)
							{
								hdrArtist.setVisibility(View.GONE);
							}
							if (linArtist != null)
							{
								linArtist.setVisibility(View.GONE);
							}
							if (tvArtist != null)
							{
								tvArtist.setVisibility(View.GONE);
							}
						}
						
						View hdrAlbum = view.findViewById(R.id.album_heading);
						View linAlbum = view.findViewById(R.id.album_line);
						TextView tvAlbum = (TextView)view.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if (hdrAlbum != null)
							{
								hdrAlbum.setVisibility(View.VISIBLE);
							}
							if (linAlbum != null)
							{
								linAlbum.setVisibility(View.VISIBLE);
							}
							if (tvAlbum != null)
							{
								tvAlbum.setText((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ?
									(String)trackInfoAlbum : "");
								tvAlbum.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (hdrAlbum != null)
							{
								hdrAlbum.setVisibility(View.GONE);
							}
							if (linAlbum != null)
							{
								linAlbum.setVisibility(View.GONE);
							}
							if (tvAlbum != null)
							{
								tvAlbum.setVisibility(View.GONE);
							}
						}
						
						View hdrYear = view.findViewById(R.id.year_heading);
						View linYear = view.findViewById(R.id.year_line);
						TextView tvYear = (TextView)view.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if (hdrYear != null)
							{
								hdrYear.setVisibility(View.VISIBLE);
							}
							if (linYear != null)
							{
								linYear.setVisibility(View.VISIBLE);
							}
							if (tvYear != null)
							{
								tvYear.setText((trackInfoYear != null) && (trackInfoYear.length() > 0) ?
									(String)trackInfoYear : "");
								tvYear.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (hdrYear != null)
							{
								hdrYear.setVisibility(View.GONE);
							}
							if (linYear != null)
							{
								linYear.setVisibility(View.GONE);
							}
							if (tvYear != null)
							{
								tvYear.setVisibility(View.GONE);
							}
						}
						
						View hdrShoutcast = view.findViewById(R.id.shoutcast_heading);
						View linShoutcast = view.findViewById(R.id.shoutcast_line);
						TextView tvShoutcast = (TextView)view.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if (hdrShoutcast != null)
							{
								hdrShoutcast.setVisibility(View.VISIBLE);
							}
							if (linShoutcast != null)
							{
								linShoutcast.setVisibility(View.VISIBLE);
							}
							if (tvShoutcast != null)
							{
								tvShoutcast.setText((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ?
									(String)trackInfoShoutcast : "");
								tvShoutcast.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (hdrShoutcast != null)
							{
								hdrShoutcast.setVisibility(View.GONE);
							}
							if (linShoutcast != null)
							{
								linShoutcast.setVisibility(View.GONE);
							}
							if (tvShoutcast != null)
							{
								tvShoutcast.setVisibility(View.GONE);
							}
						}
						
						View hdrDesc = view.findViewById(R.id.description_heading);
						View linDesc = view.findViewById(R.id.description_line);
						TextView tvDesc = (TextView)view.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
							if (hdrDesc != null)
							{
								hdrDesc.setVisibility(View.VISIBLE);
							}
							if (linDesc != null)
							{
								linDesc.setVisibility(View.VISIBLE);
							}
							if (tvDesc != null)
							{
								tvDesc.setText((trackInfoDescription != null) && (trackInfoDescription.length() > 0) ?
									(String)trackInfoDescription : "");
								tvDesc.setVisibility(View.VISIBLE);

								svTrackInfo = (ScrollView)view.findViewById(R.id.scrollview);
								if (svTrackInfo != null)
								{
									// Scrolling is posted so it runs after layout, when the
									// restored position can be reached; it is restored only when a
									// description is shown.
									svTrackInfo.post(new Runnable()
									{
										public void run()
										{
											svTrackInfo.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (hdrDesc != null)
							{
								hdrDesc.setVisibility(View.GONE);
							}
							if (linDesc != null)
							{
								linDesc.setVisibility(View.GONE);
							}
							if (tvDesc != null)
							{
								tvDesc.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case 3:
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
					boolean isLiveStream = item.type.isLiveStream();
					if (isLiveStream)
					{
						// A live stream whose uri matched the last failed fetch shows basic info
						// at once instead of fetching again.
						if (!isNewHtml(item.uri))
						{
							showTrackInfo(item, StreamMetadata.empty(), null);
						}
						else
						{
							pendingItem = item;
							StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener()
							{
								public void onResult(StreamMetadata result)
								{
									showTrackInfo(item, result, null);
								}
							};
							StreamInfoTask2 liveTask = new StreamInfoTask2(listener);
							metadataTask = liveTask;
							liveTask.execute(item.uri);
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoListener listener = new TrackInfoListener()
						{
							public void onTrackInfo(TrackInfo result)
							{
								showTrackInfo(item, StreamMetadata.empty(), result);
							}
						};
						// Non-asset items are read as streams; asset items are opened as asset
						// file descriptors.
						if (!item.isAsset())
						{
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							metadataTask = streamTask;
							streamTask.execute(item.uri);
						}
						else
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							metadataTask = assetTask;
							try
							{
								String uri = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// A folder "audio" and uri "a.mp3" give the asset path
								// "audio/a.mp3".
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								assetTask.execute(getAssets().openFd(uri));
							}
							catch (IOException ex)
							{
								// When the asset cannot be opened, basic info is still shown,
								// posted so it runs after this prepare call.
								ex.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											showTrackInfo(item, StreamMetadata.empty(), null);
										}
									});
								}
							}
						}
					}
				}
				else
				{
					// With no pending item, as after a restart with nothing to fetch, the dialog
					// is removed, posted so it happens after prepare returns.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(3);
							}
						});				
					}
				}
				break;
			}
		}
	}
	
	/**
	 * False for null and for the uri of the last failed live fetch, true for anything else.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null) && !html.equals(lastBadHtml);
	}
	
	/**
	 * Clears the fetch state and, on the main thread, replaces the progress dialog with dialog 2
	 * filled from the item, the stream metadata and the tags. A song title such as "Live" makes
	 * the title the item title, two line separators and "Live"; listener counts and bitrate fill
	 * the stream section.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata result, final TrackInfo tags)
	{
		metadataTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
					if ((result == null) || (result == StreamMetadata.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineEnding = System.getProperty("line.separator");
						trackInfoTitle = (result.getSongTitle().length() > 0) ?
							item.title + lineEnding + lineEnding + result.getSongTitle() :
							item.title;
						trackInfoShoutcast =
							getString((result.status != 0) ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) +
								lineEnding +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
								lineEnding +
							getString(R.string.metadata_peak_listeners, result.peakListeners) +
								lineEnding +
							getString(R.string.metadata_max_listeners, result.maxListeners) +
								lineEnding +
							getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Without tags the artist, album and year are empty, which hides those
					// sections.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					// An empty result for a live stream records its uri, so the next request for
					// that item skips the fetch.
					if ((result == null || result == StreamMetadata.empty()) && item.type.isLiveStream() && isNewHtml(item.uri))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}
}
