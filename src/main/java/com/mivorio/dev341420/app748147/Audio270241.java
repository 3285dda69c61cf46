/*
 * Shows one playlist in a RecyclerView and drives its playback through a bound AudioService. The
 * service reports state, position, title and errors through local broadcasts, and those reports
 * update the seek bar, the time labels, the title and the play/pause buttons. The playlist is
 * either built straight from resource arrays or, when expandable, loaded or expanded by
 * Audio270241_PlaylistManager, whose broadcasts swap in the new playlist and hand it to the
 * service. The service binding and the receivers are set up in onStart and torn down in onStop;
 * because binding is asynchronous, most methods null-check audioService. Shuffle and repeat modes
 * are kept in a private preferences file, and context menu items start ringtone setting, sharing,
 * track info dialogs and cache actions.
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
import android.content.res.AssetFileDescriptor;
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

import com.mivorio.dev341420.app748147.Playlist.RepeatMode;
import com.mivorio.dev341420.app748147.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every transport and mode button, and also the adapter's
 * item click and context menu listener. Almost all of its state is read and written on the main
 * thread; CacheSyncTask.doInBackground reads the same fields from a worker thread.
 */
public class Audio270241 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Registered on the LocalBroadcastManager in onStart and unregistered in onStop, so playback
	 * updates reach this screen only while it is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			// Check action so it does this only on the desired intents.
			String action = intent.getAction();
			// Every broadcast is dropped unless this activity's playlist is the one loaded in the
			// service, so playback of another playlist never changes this UI; the check is also
			// false while the service is unbound.
			boolean playlistActive = Audio270241.this.isPlaylistActive();
			if (!playlistActive)
				return;

			if ("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.STATE");
				intent.getIntExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
				// valueOf needs the exact name of a PlaybackState constant: an unknown name throws
				// IllegalArgumentException, and a missing extra gives null and throws
				// NullPointerException.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(extra);
				switch (newState) {
					case Stopped:
						// onStop clears the seekBar reference, so it is looked up again here
						// before being reset to the start.
						if (Audio270241.this.seekBar == null)
							Audio270241.this.seekBar = (SeekBar) Audio270241.this.findViewById(R.id.seekbar);
						if (Audio270241.this.seekBar != null)
							Audio270241.this.seekBar.setProgress(0);

						Audio270241.this.setCurrentTime("0:00");
						Audio270241.this.updatePlayPauseButtons(false);
						Audio270241.this.resetBlink();
						// The title is blanked on stop only when it shows real text, which keeps
						// the no_track placeholder on screen if that is what is already showing.
						if (Audio270241.this.statusText != null && !Audio270241.this.statusText.equals(Audio270241.this.getString(R.string.no_track)))
							Audio270241.this.setTrackTitle("");
						break;
					// While a track is being prepared, the title is taken from the service and the
					// pause button is shown ahead of time, but progress and time stay at zero
					// until playback begins.
					case Preparing:
						if (Audio270241.this.audioService != null)
							Audio270241.this.setTrackTitle(Audio270241.this.audioService.getNowPlayingText());
						Audio270241.this.updatePlayPauseButtons(true);
						Audio270241.this.resetBlink();
						if (Audio270241.this.seekBar != null)
							Audio270241.this.seekBar.setProgress(0);
						Audio270241.this.setCurrentTime("0:00");
						break;
					case Playing:
						Audio270241.this.refreshPlaybackUi();
						Audio270241.this.updatePlayPauseButtons(true);
						Audio270241.this.resetBlink();
						break;
					// Paused is the only state that starts the blinker; every other branch calls
					// resetBlink, which stops it and leaves the time label visible.
					case Paused:
						Audio270241.this.updatePlayPauseButtons(false);
						if (Audio270241.this.blinker != null)
							Audio270241.this.blinker.start();
						break;
					default:
						break;
				}
				// Each state change redraws the whole list so that the row of the current item can
				// show its new state.
				RecyclerView.Adapter adapter = Audio270241.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is in the same units as the seek bar maximum, which
				// refreshPlaybackUi sets from the service duration, so it can be passed to
				// setProgress unchanged. A missing extra counts as 0.
				if (Audio270241.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app748147.extra.SEEK_POSITION", 0);
					Audio270241.this.seekBar.setProgress(seekPosition);
					Audio270241.this.setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no_track placeholder. Otherwise, if the
				// service is stopped, any real title is blanked to match the Stopped branch above,
				// while a title that is already the placeholder is replaced by the new text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio270241.this.getString(R.string.no_track);
				} else if (Audio270241.this.audioService != null && Audio270241.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (Audio270241.this.statusText != null && !Audio270241.this.statusText.equals(Audio270241.this.getString(R.string.no_track)))
						nowPlayingText = "";
				}
				Audio270241.this.setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev341420.app748147.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without a message leaves the
				// title as it is.
				String error = intent.getStringExtra("com.mivorio.dev341420.app748147.extra.ERROR_MESSAGE");
				if (error != null)
					Audio270241.this.setTrackTitle(error);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the result broadcasts of SetRingtoneService; it is registered and unregistered
	 * together with the other two receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			// Check action so it does this only on the desired intents.
			String action = intent.getAction();
			boolean status = "com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET".equals(action);
			if (!status) {
				"com.mivorio.dev341420.app748147.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the results of the load, expand, save and error work of Audio270241_PlaylistManager.
	 * The new playlist is not carried in the intent; it is read from the manager's static current
	 * playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			// Check action so it does this only on the desired intents.
			String action = intent.getAction();
			String extra;
			PlaylistStatus status;
			if ("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlistActive is worked out against the old playlist before it is replaced. It
				// is true when the service has no playlist or holds the same one, and in that case
				// the service is handed the new object further down.
				boolean playlistActive = false;
				if (Audio270241.this.audioService != null) {
					Playlist activePlaylist = Audio270241.this.audioService.getPlaylist();
					if (activePlaylist == null || activePlaylist.isSameAs(Audio270241.this.playlist)) {
						// the newly loaded playlist is the same one that was active...make it active again
						playlistActive = true;
					}
				}
				// The modes are read before the swap. getRepeatMode and getShuffleMode read the
				// preferences first, so the user's stored choice overrides whatever the loaded
				// file contained.
				RepeatMode oldRepeatMode = Audio270241.this.getRepeatMode();
				ShuffleMode oldShuffleMode = Audio270241.this.getShuffleMode();
				Playlist loadedPlaylist = Audio270241_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio270241.this.playlist = loadedPlaylist;
					Audio270241.this.playlist.repeatMode = oldRepeatMode;
					Audio270241.this.playlist.shuffleMode = oldShuffleMode;
					// The service is synchronised and the adapter refreshed before the mode icons
					// are updated and the playlist is saved, so the list, the icons and the saved
					// file all see the same object.
					Audio270241.this.syncServicePlaylist(Audio270241.this.playlist);
					Audio270241.this.refreshPlaylistView();
					Audio270241.this.updateShuffleIcon(Audio270241.this.getShuffleMode());
					Audio270241.this.updateRepeatIcon(Audio270241.this.getRepeatMode());
					// A freshly loaded playlist is saved again at once; savePlaylist publishes it
					// through setCurrentPlaylist before it starts the manager.
					Audio270241.this.savePlaylist();
					if (playlistActive) {
						Audio270241.this.audioService.setPlaylist(Audio270241.this.playlist);
						Audio270241.this.audioService.startPosition = 0;
					}
					Audio270241.this.refreshPlaybackUi();

					// refreshPlaybackUi never starts the blinker, so when the service is paused on
					// this playlist the blinking is restarted here.
					if (Audio270241.this.audioService != null && Audio270241.this.isPlaylistActive() && Audio270241.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio270241.this.blinker != null)
							Audio270241.this.blinker.start();
					}
				}
			} else if ("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When there is no saved playlist to load, it falls back to expanding from
				// resources; this shows refresh progress and later arrives here as
				// PLAYLIST_EXPANDED.
				Audio270241.this.expandPlaylist();
			} else if ("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED, except that nothing is saved here and
				// refreshPlaybackUi is not called; expandPlaylist already asks the manager to save
				// after expanding.
				boolean playlistActive = false;
				if (Audio270241.this.audioService != null) {
					Playlist activePlaylist = Audio270241.this.audioService.getPlaylist();
					if (activePlaylist == null || activePlaylist.isSameAs(Audio270241.this.playlist)) {
						// the newly expanded playlist is the same one that was active...make it active again
						playlistActive = true;
					}
				}
				RepeatMode oldRepeatMode = Audio270241.this.getRepeatMode();
				ShuffleMode oldShuffleMode = Audio270241.this.getShuffleMode();
				Playlist loadedPlaylist = Audio270241_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio270241.this.playlist = loadedPlaylist;
					Audio270241.this.playlist.repeatMode = oldRepeatMode;
					Audio270241.this.playlist.shuffleMode = oldShuffleMode;
					Audio270241.this.syncServicePlaylist(Audio270241.this.playlist);
					Audio270241.this.refreshPlaylistView();
					Audio270241.this.updateShuffleIcon(Audio270241.this.getShuffleMode());
					Audio270241.this.updateRepeatIcon(Audio270241.this.getRepeatMode());
					if (playlistActive) {
						Audio270241.this.audioService.setPlaylist(Audio270241.this.playlist);
						Audio270241.this.audioService.startPosition = 0;
					}
				}

				// Progress stops whether or not a playlist came back, so the refresh spinner
				// cannot stay up after a failed expansion.
				Audio270241.this.stopRefreshProgress();
			} else if ("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The ERROR status carries a PlaylistStatus name. Only ERROR_EXPANDING has a
				// visible effect here: it stops the progress indicator that expandPlaylist
				// started.
				extra = intent.getStringExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.STATUS");
				if (extra != null) {
					status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio270241.this.stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Works on a background thread to bring each playlist item's cache entry into line with the
	 * files on disk and with what the service is currently playing. The activity field must be set
	 * before execute. onStop cancels the task. The result is a Boolean telling onPostExecute
	 * whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio270241 activity;

		@Override protected final Object doInBackground(Object[] params) {
			boolean refresh = false;
			// Without a playlist or a bound cache service there is nothing to compare, so the
			// result is false and the list is left alone.
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
				return new Boolean(refresh);
			}
			// Both preferences are read once per run, so a change made while the loop is running
			// takes effect on the next run.
			boolean cachingEnabled = CachePrefs.isOfflineEnabled();
			boolean autoDownload = CachePrefs.isRetryEnabled();
			// Without a bound audio service only the on-disk state is checked; no downloads are
			// started and no playback states are written.
			if (activity.audioService == null) {
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String audioItemUri = item.uri;
						if (activity.cacheService.hasItem(audioItemUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(audioItemUri);
							// Worked cases: an item flagged as cached whose file is gone, or whose
							// caching is disabled, gets its flag cleared. An item in DOWNLOADED
							// without the flag gets the flag if its file exists and caching is on,
							// and is otherwise reset to NONE. Either change asks for a redraw.
							if (cacheItem.cached) {
								if (!(cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(audioItemUri, false);
									refresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))
									activity.cacheService.setItemFlag(audioItemUri, true);
								else
									activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
								refresh = true;
							}
						}
					}
				}
			} else {
				int count = activity.playlist.size();
				// Playback states are written only when this playlist is the service's playlist.
				// The service's current item becomes latestItem; otherwise AudioItem.empty() is
				// used as the value each item is matched against.
				boolean synchronizeActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem latestItem;
				if (synchronizeActive)
					latestItem = activity.audioService.getCurrentItem();
				else
					latestItem = AudioItem.empty();
				for (int i = 0; i < count; i++) {
					// Checking for cancellation on every item lets the cancel call in onStop end a
					// long playlist scan early.
					if (isCancelled())
						break;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;
					String audioItemUri = item.uri;
					boolean equals = item.matches(latestItem);
					if (activity.cacheService.hasItem(audioItemUri)) {
						CacheItem cacheItem = activity.cacheService.getItem(audioItemUri);
						if (cacheItem.cached) {
							if (!(cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
								activity.cacheService.setItemFlag(audioItemUri, false);
								refresh = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))
								activity.cacheService.setItemFlag(audioItemUri, true);
							else
								activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
							refresh = true;
						}

						CacheItem.CacheState itemState = cacheItem.state;
						// A QUEUED item starts downloading only when the retry preference is on,
						// the item is cacheable and it is not a live stream.
						if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable() && !item.type.isLiveStream())
								activity.cacheService.downloadFile(item.uri);
						} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
							if (!synchronizeActive || !equals) {
								activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STOPPED);
								refresh = true;
							}
						}
					}

					// The service's current item is marked STREAMING or PLAYING while it plays and
					// PAUSED while it is paused; in any other state its entry keeps what the steps
					// above wrote.
					if (synchronizeActive && equals) {
						if (activity.audioService.isPlaying()) {
							CacheItem.CacheState cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							activity.cacheService.setItemStatus(audioItemUri, cacheState);
							refresh = true;
						} else if (activity.audioService.isPaused()) {
							activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PAUSED);
							refresh = true;
						}
					}
				}
			}
			return new Boolean(refresh);
		}

		@Override protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws only when the task was not cancelled and something
		 * changed.
		 */
		@Override protected final void onPostExecute(Object objRefresh) {
			Boolean refresh = (Boolean) objRefresh;
			if (!isCancelled() && refresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Both are set once, in the static block below, when the class is loaded; parentLookup answers
	 * isParentReachable.
	 */
	private static boolean sInitialized;
	private static MivorioActivity.ParentChecker parentLookup;

	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means the theme color has not been worked out yet. onCreate fills it from
	 * AppInfo.getThemeColor, and the share fallbacks pass it to AppInfo.getAppName.
	 */
	int themeColor = -1;

	protected LinearLayoutManager layoutManager;

	//flag to retain instance state
	private boolean retainingInstance;

	//recycler view
	protected RecyclerView recyclerView;

	//current playlist
	private Playlist playlist;

	//Broadcast receiver instances
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	//audio service connection
	private AudioService audioService;
	/**
	 * serviceBinding is true from the bindService call until onStop, and serviceBound from
	 * onServiceConnected until a disconnect or onStop. onStart checks both so it never binds
	 * twice, and onStop unbinds when either is set.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;

	//audio cache service connection
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private PlaylistLoader cacheListener;
	private CacheSyncTask cacheSyncTask;

	private int toolbarColor;

	private View trackInfoView;

	/**
	 * These fields hold the content of track info dialog 2. onPrepareDialog reads them, and
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	InfoTask infoTask;
	/**
	 * Holds the uri of the last stream whose metadata fetch failed, so isNewHtml can skip fetching
	 * it again. volatile makes a write from one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Set to false in onCreate. onServiceConnected and refreshPlaylistView read it to decide
	 * whether to start at track 0.
	 */
	private boolean playFirstOnConnect;
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the options menu existed; onCreateOptionsMenu replays
	 * it once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is true only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * Mirrors the text last given to setTrackTitle, even while the title view is missing. It is
	 * compared with no_track to tell real titles from the placeholder, and it is saved with the
	 * instance state.
	 */
	private String statusText;
	private TextView trackTitleView;

	private final Handler handler = new Handler();
	private Toast toast = null;
	/**
	 * Both tints are overwritten by applyThemeColor, which onCreate calls. The icon update methods
	 * use activeTint for an enabled mode and inactiveTint for a disabled one.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	static
	{
		sInitialized = true;
		parentLookup = new MivorioActivity.ParentChecker();
	}

	/**
	 * Builds the share text for one item. Example: title "Song", artist "Band", no album and year
	 * "Y" give "Song (Band, Y)"; a remote item then gets a space and its uri appended. Without a
	 * title, the uri alone is used. A non-empty result goes through listening_to; an empty one,
	 * as for a null item, is returned as is.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String txt;
		txt = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				// Worked example: with no artist, album "A" and year "Y", the album branch runs
				// and gives "Song (A, Y)"; with only a year it gives "Song (Y)".
				if (showArtist || showAlbum || showYear) {
					title += " (";
					if (showArtist) {
						title += artist;
						if (showAlbum) {
							title += ", " + album;
						}
						if (showYear) {
							title += ", " + year;
						}
					} else if (showAlbum) {
						title += album;
						if (showYear) {
							title += ", " + year;
						}
					} else if (showYear) {
						title += year;
					}

					title += ")";
				}
				txt = title;
				if (item.isRemote()) {
					if (txt.length() > 0) {
						txt += " ";
					}
					txt += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					txt = item.uri;
			}
		}

		txt = txt.length() > 0 ? getString(R.string.listening_to, txt) : "";
		return txt;
	}

	/**
	 * These remember which sound type and row a permission flow is for while the dialogs and the
	 * system screens run asynchronously. -1 means nothing is pending, and every ending of the flow
	 * resets both fields.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * type 1, 2 and 3 stand for ringtone, notification and alarm. The same type is used as the
	 * permission request code, so onRequestPermissionsResult switches on the same three numbers to
	 * finish the job.
	 */
	private void requestSoundPermission(int type, int index) {
		String title;
		pendingRingtoneType = type;
		pendingItemIndex = index;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// When storage permission is already granted, the sound is set at once and the pending
		// fields are cleared without any dialog.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				title = getString(R.string.file_save_permission_request);
				showConfirmDialog(title, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The request code is the pending type, which stays set until
								// onRequestPermissionsResult uses it and clears it.
								ActivityCompat.requestPermissions(Audio270241.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										Audio270241.this.pendingRingtoneType);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								Audio270241.this.pendingRingtoneType = -1;
								Audio270241.this.pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener () {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio270241.this.pendingRingtoneType = -1;
								Audio270241.this.pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case 1:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds;
	 * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The callers pass 86400000,
	 * which is 24 hours, or 0.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.action.LOAD", null, this, Audio270241_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio270241_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Returns false without touching the disk when the cache service is unbound or the name is
	 * empty. Otherwise it checks that the path given by cacheService.getPath exists. It is called
	 * from CacheSyncTask's background thread.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getPath(fileName)).exists();
	}

	// Makes the given playlist the service's playlist, keeping the currently playing track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens until the service is bound. When the service already has a playlist, the
		// new one is aligned with it first; in every case that gets past the checks, the service
		// ends up holding newPlaylist with its start position reset to 0.
		if (this.audioService != null && newPlaylist != null) {
			Playlist activePlaylist = this.audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.checkState();
				// When the service already holds this very playlist, no index is remapped. When
				// the service holds some other playlist, the method returns without handing
				// anything over, so a different playlist that is playing keeps playing.
				if (!activePlaylist.isIdenticalTo(this.playlist)) {
					if (!activePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = activePlaylist.getCurrentIndex();
					// If the service's index is missing or no longer points at its current item,
					// the item is looked up in the new list, first by identity and then by uri.
					// For example, a track that moved from position 3 to 5 is found at 5, so the
					// selection follows the track.
					if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's playback state, so its rows show the same
				// playing or paused state as before the swap.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * The view is looked up lazily because this can run before layout inflation finishes or after
	 * views are re-created.
	 */
	protected void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	/**
	 * Stopping the blinker could leave the label on an invisible tick, so it is made visible again
	 * explicitly.
	 */
	private void resetBlink() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative indices, which the adapter may report for a missing position, are ignored before
	 * playTrack.
	 */
	@Override
	public final void onItemClick(int selectedIndex) {
		if (selectedIndex < 0)
			return;
		playTrack(selectedIndex);

		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry names the action that onContextItemSelected switches on, and the
	 * item id carries the row index. For example, share on row 7 arrives as group 4 with id 7.
	 * This menu adds only groups 1, 2, 3, 4 and 6.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int selectedIndex) {
		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			AudioItem item = playlist.getItem(selectedIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, selectedIndex, 0,	R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that report telephony; notification and
			// alarm sounds do not need it.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called from the stream metadata listener. The work is posted to the handler, so the dialog
	 * changes run on the main thread; it dismisses progress dialog 3, fills the track info fields
	 * and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override public void run() {
					String CRLF;
					Audio270241.this.removeDialog(3);
					String shoutcast;
					// The check against StreamMetadata.empty() is by reference, so an empty result
					// from a failed fetch takes the plain branch. For example, a title "Radio"
					// with song "Hit" gives "Radio", two line separators, then "Hit".
					if (metadata != null && metadata != StreamMetadata.empty()) {
						CRLF = System.getProperty("line.separator");
						String broadcastText;
						if (metadata.getSongTitle().length() > 0) {
							broadcastText = item.title + CRLF + CRLF + metadata.getSongTitle();
						} else {
							broadcastText = item.title;
						}
						Audio270241.this.trackInfoTitle = broadcastText;

						shoutcast = "";
						// A nonzero status shows as online; each listener and bitrate figure goes
						// on its own line, formatted through its string resource.
						shoutcast += Audio270241.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += CRLF + Audio270241.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						shoutcast += CRLF + Audio270241.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcast += CRLF + Audio270241.this.getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcast += CRLF + Audio270241.this.getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						Audio270241.this.trackInfoTitle = item.title;
						shoutcast = "";
					}
					Audio270241.this.trackInfoShoutcast = shoutcast;
					Audio270241.this.trackInfoArtist = "";
					Audio270241.this.trackInfoAlbum = "";
					Audio270241.this.trackInfoYear = "";
					Audio270241.this.trackInfoDescription = item.description;
					Audio270241.this.trackInfoScrollY = 0;
					Audio270241.this.showingTrackInfo = true;
					Audio270241.this.showDialog(2);
					Audio270241.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The mode is applied to both the activity's playlist and the service's playlist. When they
	 * already have the same order, as when they are the same object that was just shuffled, the
	 * service's playlist is not shuffled a second time, which would scramble the shared order
	 * again.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}
		Playlist activePlaylist = null;
		if (audioService != null)
			activePlaylist = this.audioService.getPlaylist();
		if (activePlaylist != null) {

			activePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean sync = this.playlist == null || !activePlaylist.hasSameOrder(this.playlist);
				if (sync)
					activePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// Stored under PLAYLIST_MODE, where getShuffleMode reads it back; that stored value
		// decides the mode after a reload.
		SharedPreferences localPrefs = this.getAudioPreferences();
		if (localPrefs != null) {
			SharedPreferences.Editor editor = localPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			this.showToast(message);
	}

	/**
	 * SHUFFLE keeps the current drawable and takes the active tint; SEQUENTIAL and any other mode
	 * reset the drawable and take the inactive tint.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveTint;
					break;
				case SHUFFLE:
					color = this.activeTint;
					break;
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveTint;
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat drawable with the inactive tint. ONE_TRACK shows the repeat-one
	 * drawable, and ALL_TRACKS the plain drawable; both end up with the active tint applied at the
	 * bottom of the method.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveTint;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.activeTint;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatImage.setColorFilter(color);
					color = this.activeTint;
					break;
				default:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveTint;
					repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service, so the running playback obeys it, and to the local playlist.
	 * It is stored under REPEAT_MODE, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			this.playlist.repeatMode = mode;

		updateRepeatIcon(mode);
		SharedPreferences localPrefs = this.getAudioPreferences();
		if (localPrefs != null) {
			SharedPreferences.Editor editor = localPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			this.showToast(message);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. The cancel
	 * listener handles dismissal by back or by touching outside, so every ending of the dialog
	 * reaches one of the two.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Returns false for a null url and for the uri of the last failed fetch; onPrepareDialog then
	 * shows the dialog with empty metadata.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Exactly one of the two buttons is visible at a time. Pause shows only when playback is
	 * running on this activity's playlist; in every other case play shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && this.isPlaylistActive();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static String getEventName() {
		String context = "Audio".toLowerCase();
		return context + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Audio270241_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String type = "Audio";
		return type;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] values = getResources().getStringArray(R.array.activity_000_classes);
		return values;
	}

	@Override
	protected boolean isParentReachable() {
		boolean isAvailable = parentLookup.isReachable(this, "material");
		return isAvailable;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void setTotalTime(String time) {
		if (this.totalTimeView == null)	{
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	/**
	 * The item id is the row index and the group id picks the action. Groups 1 to 3 first need the
	 * write-settings permission and then the storage permission, and each step may finish
	 * asynchronously through the pending fields.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)	{
		int selectedIndex = item.getItemId();
		if (selectedIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:	// ringtone
					if (ringtoneMenuEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(1, selectedIndex);
						} else {
							requestSoundPermission(1, selectedIndex);
						}
						return true;
					}
					break;
				case 2:	// notification
					if (notificationMenuEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(2, selectedIndex);
						} else {
							requestSoundPermission(2, selectedIndex);
						}
						return true;
					}
					break;
				case 3:	// alarm
					if (alarmMenuEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(3, selectedIndex);
						} else {
							requestSoundPermission(3, selectedIndex);
						}
						return true;
					}
					break;
				case 4:	// share
					if (shareMenuEnabled) {
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(selectedIndex);
							if (audioItem != null) {
								String nowPlaying = this.buildNowPlayingText(audioItem);
								// When the item has neither title nor uri, the share text falls
								// back to naming the app.
								if (nowPlaying.length() == 0) {
									nowPlaying = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
							return true;
						}
					}
					break;
				case 6:	// info
					AudioItem infoItem = null;
					if (this.playlist != null) {
						infoItem = this.playlist.getItem(selectedIndex);
						if (infoItem != null) {
							trackInfoItem = infoItem;
							showDialog(3);
						}
					}
					return true;
				// Builds a PendingIntent that plays this row in AudioService, carrying the
				// playlist id, the manager prefix, the title and a second PendingIntent that
				// reloads the playlist file. It is given to the cache service, or sent inside a
				// DOWNLOAD intent with AUTOPLAY set. IdGenerator.nextId gives each PendingIntent
				// its own request code, so an existing one with a different code is not reused.
				case 11:	// cache stream
					if (this.playlist != null) {
						AudioItem cacheItem = this.playlist.getItem(selectedIndex);
						if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
							int requestCode = IdGenerator.nextId();
							Playlist playlist = this.playlist;
							String title = cacheItem.title;
							PendingIntent pendingIntent;
							Intent destIntent = new Intent("com.mivorio.dev341420.app748147.audio.action.PLAY", null, this,
									AudioService.class);
							String key = "com.mivorio.dev341420.app748147.extra.TRACK_INDEX";
							destIntent.putExtra(key, selectedIndex);
							key = "com.mivorio.dev341420.app748147.extra.PLAYER_TYPE";
							destIntent.putExtra(key, 0);
							if (playlist != null)
								destIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_ID", playlist.id);
							destIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_MANAGER_PREFIX", Audio270241_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
								destIntent.putExtra("com.mivorio.dev341420.app748147.extra.TITLE", title);
							Intent loadIntent = Audio270241_PlaylistManager.createLoadIntent(this, "Audio270241_playlist.json");
							destIntent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							pendingIntent = PendingIntent.getService(this, requestCode, destIntent, 0);
							if (pendingIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							if (this.cacheService != null) {
								this.cacheService.enqueueDownload(cacheItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", cacheItem.uri);
								intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							this.getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				// The same download as case 11 but without autoplay; live streams and items that
				// cannot be cached are ignored.
				case 12:	// queue stream
					if (this.playlist != null) {
						AudioItem queueItem = this.playlist.getItem(selectedIndex);
						if (queueItem != null && queueItem.isCacheable() && !queueItem.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.downloadFile(queueItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", queueItem.uri);
								intent.putExtra("com.mivorio.dev341420.app748147.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				case 13:	// delete cache
					if (this.playlist != null && this.cacheService != null) {
						AudioItem deleteItem = this.playlist.getItem(selectedIndex);
						if (deleteItem != null) {
							this.cacheService.cancelDownload(deleteItem.uri);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					playTrack(selectedIndex);
					getEventName();
					this.getActivityTitleForAnalytics();
					return true;
				case 16:	// pause
					// Pause and stop act only when the tapped row is the current track of the
					// playlist the service is playing, so a row's menu cannot pause a different
					// track.
					if (this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedIndex))) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent pauseRequest = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(pauseRequest);
						return true;
					}
					break;
				case 17:	// stop
					if (this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedIndex))) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent stopRequest = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(stopRequest);
						return true;
					}
					break;
				// For the current track, the service seeks to 0 and the stored progress is
				// cleared; for any other row only the stored progress is cleared through
				// setProgress2. The list is then redrawn so the row's progress display resets.
				case 18:	// rewind to start
					if (this.audioService != null && this.playlist != null) {
						boolean refresh = false;
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (this.cacheService != null)
								this.cacheService.setProgress2(this.playlist.getUri(selectedIndex), 0);
							refresh = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress2(this.playlist.getUri(selectedIndex), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				// Deletes through the bound cache service when there is one; otherwise a DELETE
				// intent starts the service to do it.
				case 19:	// delete download
					if (this.playlist != null) {
						AudioItem cancelItem = this.playlist.getItem(selectedIndex);
						if (cancelItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCache(cancelItem.uri);
								return true;
							}
							Intent intent = new Intent("com.mivorio.dev341420.app748147.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev341420.app748147.extra.FROM_URI", cancelItem.uri);
							startService(intent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// A known group whose conditions failed breaks out of the switch and lands here, so the
		// event is still reported as handled.
		return true;
	}

	/**
	 * One private file holds both mode keys, REPEAT_MODE and PLAYLIST_MODE, and is shared by the
	 * getters and setters below.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app748147.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The stored name is read with OFF as the default when the key is unset; valueOf throws if the
	 * stored text is not a RepeatMode name.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences localPrefs = this.getAudioPreferences();
		if (localPrefs != null){
			String text = localPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			result = RepeatMode.valueOf(text);
		}
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				result = this.audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode result = null;
		SharedPreferences localPrefs = this.getAudioPreferences();
		if (localPrefs != null) {
			String text = localPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(text);
		}
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				result = this.audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, so refreshPlaylistView
	 * can scroll back there. It also stores the playlist's current index and state. Nothing is
	 * written before the layout manager exists.
	 */
	private void savePlaybackState() {
		int firstVisibleItem = -1;
		if (layoutManager != null) {
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						String key = "playerState";
						String value = playlist.playbackState.name();
						ed.putString(key, value);
						int currentTrack = playlist.getCurrentIndex();
						ed.putInt("currentTrack", currentTrack);
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * The manager reads the playlist from its static current playlist, so that is set before the
	 * SAVE intent starts the service.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.action.SAVE", null, this, Audio270241_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio270241_playlist.json");
		Audio270241_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isPlaylistActive() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * If the options menu has not been created yet there is no item to show the spinner in, so the
	 * request is only recorded in startProgressWhenReady.
	 */
	private void startRefreshProgress() {
		boolean start = true;
		if (refreshMenuItem != null) {
			start = false;
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
		startProgressWhenReady = start;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	private int displayRotation = -1;

	/**
	 * A device with no TelephonyManager is treated as having telephony; otherwise it has telephony
	 * when the phone type is anything but PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean blinkVisible = false;

	// toggles the current time label while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// blinkVisible starts false, so the first tick hides the label and the second
				// shows it again; resetBlink makes it visible whatever tick it stopped on.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The seek bar is looked up on every call because onStop drops the reference. An inactive
	 * playlist disables the bar and resets all readouts; an active one is filled in from the
	 * service. The change listener is installed again on each call.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !this.isPlaylistActive()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					// The service title is written only when the title view was dropped, the text
					// is unset or the placeholder is showing, so a title set by a receiver
					// broadcast is kept.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
						this.setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					String positionString = "";
					// The service returns -1 when it has no position; this is shown as 0 with
					// "0:00", and a -1 duration gives "0:00" too.
					if (position != -1) {
						this.seekBar.setProgress(position);
						positionString = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						positionString = "0:00";
					}
					this.setCurrentTime(positionString);
					int duration = audioService.getDuration();
					positionString = "";
					if (duration != -1) {
						positionString = TimeFormatter.format(duration);
					} else {
						positionString = "0:00";
					}
					this.setTotalTime(positionString);

					if (audioService.isPlaying()) {
						// This starts progressUpdater, which reschedules itself every 1000 ms for
						// as long as the service keeps playing.
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only drags by the user count. The service seeks only when this playlist
						// is active, but the time label follows the thumb in either case.
						if (fromUser && audioService != null) {
							if (isPlaylistActive())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				this.updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Each tick copies the service position into the bar and label, with -1 shown as "0:00". The
	 * chain ends once playback stops or onStop clears the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int position;

			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String positionString = TimeFormatter.format(position);
						setCurrentTime(positionString);
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The index is set on the local playlist first, even when nothing is played. Playback starts
	 * only when the adapter has an item at that index and the service object exists. Clearing
	 * trackTitleView makes refreshPlaybackUi take the title from the service again.
	 */
	private void playTrack(int index) {
		if (this.playlist != null)
			this.playlist.setCurrentIndex(index);
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev341420.app748147.extra.TRACK_INDEX", index);
			startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				// When the service is not bound, it is bound with the same play intent, and
				// onServiceConnected refreshes the UI instead of the call below.
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Play hands the playlist to the service and starts its current index, or 0 when there is no
	 * playlist; pause and stop only forward the action to the service.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (this.audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent destIntent = new Intent(
						audioService.getPlayAction(), null,
						this,
						this.audioService.getClass());
				destIntent.putExtra(
						"com.mivorio.dev341420.app748147.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				destIntent.putExtra(
						"com.mivorio.dev341420.app748147.extra.PLAYER_TYPE",
						0);
				this.startService(destIntent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}

		} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					startService(intent);
				}
		} else if (viewId == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						this.audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// With this playlist active the service moves to the previous or next track. Otherwise
			// only the local selection moves and the list is redrawn, with no playback started.
			if (this.isPlaylistActive()){
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else {
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (this.isPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else {
				if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL, each with
			// a toast.
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(ShuffleMode.SHUFFLE, message);
			} else {
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(ShuffleMode.SEQUENTIAL, message);
			}
		} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, message);
						break;
					case ONE_TRACK:
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, message);
						break;
					case ALL_TRACKS:
						message = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, message);
						break;
					default:
						break;
				}
		}
	}

	/**
	 * Dialog 2 shows track info and inflates a new trackInfoView each time it is created, which
	 * onPrepareDialog then fills. Dialog 3 is the progress shown while the info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public final void onClick(
								final DialogInterface dialog,
								final int which) {
							showingTrackInfo = false;

						}
					} )
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public final void onCancel(
								final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					} )
					.create()
					;
			case 3:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling only matters while a fetch is running. removeDialog discards
						// the progress dialog, so the next showDialog(3) creates it again and
						// onPrepareDialog starts a new fetch.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Dialog 2 fills each section from the trackInfo fields and hides its heading, line and text
	 * when the value is empty. Dialog 3 starts the fetch: StreamInfoTask2 for live streams,
	 * AssetInfoTask for assets and StreamInfoTask for everything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2:
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout; scrolling earlier
							// would have no content height to move through. The offset comes from
							// the saved state.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, Audio270241.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				final AudioItem item = this.trackInfoItem;
				if (item != null) {
					// Worked case: a live stream whose uri equals lastBadHtml skips the network
					// fetch and goes straight to showTrackInfo with empty metadata.
					boolean isStream = item.type.isLiveStream();
					if (isStream) {
						String url = item.uri;
						boolean isNewHtml = this.isNewHtml(url);
						if (isNewHtml) {
							this.trackInfoItem = item;
							StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener() {
								@Override
								public void onResult(StreamMetadata metadata) {
									showTrackInfo(item, metadata);
								}

								@Override
								public void onError(String message, int code) {
									// Remembered so the next request for this stream skips the
									// fetch. onResult follows with StreamMetadata.empty().
									Audio270241.this.lastBadHtml = item.uri;
								}
							};
							StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
							this.infoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{url});
						} else {
							StreamMetadata metadata = StreamMetadata.empty();
							this.showTrackInfo(item, metadata);
						}
					} else {
						this.trackInfoItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// A null info means the tags could not be read.
								if (info != null)
									onGotInfo(info.album, info.artist, info.year);
								else
									onInfoError(getString(R.string.unable_to_get_track_info));
							}

							// The dialog work is posted to the handler, which was created with the
							// activity on the main thread, so it runs there whichever thread the
							// listener is called on.
							public void onGotInfo(final String album, final String artist, final String year) {
								if (Audio270241.this.handler != null) {
									Audio270241.this.handler.post(new Runnable() {
										@Override
										public void run() {
											Audio270241.this.infoTask = null;
											Audio270241.this.trackInfoItem = null;
											Audio270241.this.removeDialog(3);
											Audio270241.this.trackInfoTitle = item.title;
											Audio270241.this.trackInfoAlbum = album;
											Audio270241.this.trackInfoArtist = artist;
											Audio270241.this.trackInfoYear = year;
											Audio270241.this.trackInfoShoutcast = "";
											Audio270241.this.trackInfoDescription = item.description;
											Audio270241.this.trackInfoScrollY = 0;
											Audio270241.this.showingTrackInfo = true;
											Audio270241.this.showDialog(2);
										}
									});
								}
							}

							public void onInfoError(final String message) {
								if (Audio270241.this.handler != null) {
									Audio270241.this.handler.post(new Runnable() {
										@Override
										public void run() {
											Audio270241.this.infoTask = null;
											Audio270241.this.trackInfoItem = null;
											Audio270241.this.removeDialog(3);
											Audio270241.this.showToast(message);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							this.infoTask = assetInfoTask;
							try {
								String uri = item.uri;
								String folder = this.playlist != null ? this.playlist.folder : null;
								// For example, folder "music" and uri "a.mp3" open "music/a.mp3".
								// If openFd fails, the pending state is cleared and the progress
								// dialog is dismissed without a toast.
								if (folder != null && !"".equals(folder))
									uri = folder + "/" + uri;
								assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
							} catch (IOException e) {
								e.printStackTrace();
								this.infoTask = null;
								this.trackInfoItem = null;
								if (this.handler != null) {
									this.handler.post(new Runnable() {
										@Override
										public void run() {
											Audio270241.this.removeDialog(3);
										}
									});
								}
							}
						} else {
							StreamInfoTask fileInfoTask = new StreamInfoTask(listener);
							this.infoTask = fileInfoTask;
							fileInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to fetch, as after a restore that kept no item, the progress
					// dialog is dismissed and an error toast is shown.
					if (this.handler != null) {
						this.handler.post(new Runnable() {
							@Override
							public void run() {
								Audio270241.this.removeDialog(3);
								Toast.makeText(Audio270241.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private void showToast(String text) {
			if (text != null && text.length() > 0) {
				if (this.toast == null)
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (this.toast != null) {
					this.toast.setText(text);
					this.toast.show();
				}
			}
		}

	/**
	 * -1 takes the primary color of the toolbar theme when that attribute resolves; otherwise the
	 * given color is used. The inactive tint is derived through getSecondaryColor. Transport
	 * buttons and time labels take the active tint, and the shuffle and repeat icons start
	 * inactive until their update methods run.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context hackedContext = ThemeUtils.getThemedContext(this, themeId);
				this.activeTint = ThemeUtils.getPrimaryColor(hackedContext);
			}
		} else {
			this.activeTint = themeColor;
		}
		this.inactiveTint = this.activeTint;

		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context hackedContext = ThemeUtils.getThemedContext(this, themeId);
			this.inactiveTint = ThemeUtils.getSecondaryColor(hackedContext, this.activeTint);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.activeTint);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.activeTint);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.activeTint);
		}
	}

	/**
	 * Needs mounted external storage, a valid row and an item that is not a live stream, and a
	 * ringtone also needs telephony. The item, the playlist folder and the type go to
	 * SetRingtoneService, whose result comes back as a broadcast.
	 */
	private void setRingtoneFromItem(int index, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (this.playlist != null) {
			AudioItem audioItem = !this.playlist.isValidIndex(index) ? null : this.playlist.getItem(index);
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws, and the callers
	 * above pass just those three.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return this.getString(stringId);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the placeholder checks and the
	 * saved state still see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	@Override
	protected void onToolbarSwatchReady(int themeColor, int tint) {
		// The music controls background changes only for a real color, while the tint is always
		// applied; with -1 as the tint, applyThemeColor falls back to the theme.
		if (themeColor != -1) {
			this.toolbarColor = themeColor;
			LinearLayout musicController = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicController != null) {
				musicController.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColor(tint);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name,
											 final IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceRef holds the service; the
			// code below checks audioService for null before relying on it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// A service with an empty playlist takes this one. If the service holds the same
			// playlist, the activity adopts the service's object, and the adapter shows it, so
			// both work on one shared object.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(audioServicePlaylist);
					}
				}
				// The launch track plays only when the service is stopped or paused on another
				// playlist, so playback already running on this playlist is not restarted. The
				// request is consumed either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The cache file is switched before this screen's cache data is preloaded, and the
			// sync task and menu actions use the service only after this callback has set
			// cacheService.
			cacheService.switchFile("audio_cache.dat");
			cacheService.preload("Audio270241_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
		}

	};

	/**
	 * Set from the launch extra AutoPlayTrack; -1 means no track to play automatically.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Inflates the controls and wires their listeners, sets up the list, restores the dialog and
	 * progress state, then either starts the playlist load or expansion or builds the playlist
	 * directly. Finally it sets the volume stream, loads the ad, records the rotation and applies
	 * a first theme.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio270241_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its layout file instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatImage = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getThemeColor(this);
		}
		boolean trackInfoPending = false;
		// trackInfoPending is true when the info dialog was showing or a fetch was in progress, in
		// which case the playlist below is loaded with maxAge 0.
		if (savedInstanceState != null) {
			boolean showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			trackInfoPending = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String key = "GettingTrackInfo";
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(key);
			if (trackInfoItem != null) {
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
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = this.getIntent();
		if (launchIntent != null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;

		// When the manager is idle, an expandable playlist is loaded with a 24 hour maximum age,
		// or 0 when track info is pending. A playlist that is not expandable is built
		// synchronously from the resource arrays with the stored modes.
		if (!Audio270241_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio270241_track_types, R.array.Audio270241_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 86400000;
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audio270241/playlist_748147_341420_270241";
				Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Audio270241_track_files, R.array.Audio270241_track_titles, R.array.Audio270241_track_descriptions, R.array.Audio270241_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = this.getClass().getName();
				this.playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			// When the manager is still busy, its result arrives later as a broadcast. A fresh
			// start recomputes the expandable flags, and an expansion still running shows the
			// refresh progress.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio270241_track_types, R.array.Audio270241_track_files);
			}
			// if there was a previous instance...if it was expanding, assume it still IS expanding
			if (Audio270241_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Gives the controls theme-based tints before onToolbarSwatchReady supplies the toolbar
		// colors.
		applyThemeColor(-1);

	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. The scroll position
	 * saved by savePlaybackState is restored. If the service is bound, the launch track, or track
	 * 0 when playFirstOnConnect is set, is played under the same stopped or paused rule as in
	 * onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null)
			return;
		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio270241);
			this.recyclerView.setAdapter(playlistAdapter);
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(this.playlist);
		}

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(firstVisibleItem);
		}

		if (this.playlist != null && this.audioService != null) {
			if (autoPlayTrack >= 0) {
				// if playing the same playlist, start play
				boolean samePlaylist = playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an autoplay request or playFirstOnConnect there is nothing to start.
				if (!playFirstOnConnect)
					return;
				// if playing the same playlist, start play
				boolean samePlaylist = playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			playFirstOnConnect = false;
		}
	}

	@Override public Object onRetainCustomNonConfigurationInstance()	{
		retainingInstance = true;
		Object value = super.onRetainCustomNonConfigurationInstance();
		return value;
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set. A progress request recorded
	 * before the menu existed is carried out here, now that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {

			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		// Saves the scroll row and playback state each time the screen leaves the foreground.
		super.onPause();
		savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reconsidered on return. A stored EXPANDED status triggers
		// a new expansion, and SAVED reloads the file with a 24 hour maximum age.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio270241_PlaylistManager.getStoredStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the system write-settings screen. When the permission is now
		// granted, the pending request continues to the storage permission step; otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					requestSoundPermission(pendingRingtoneType, pendingItemIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Publishes a playlist built from the expander with its name, source, modes and owner through
	 * setCurrentPlaylist. It then passes the resource array ids and the file name to the manager,
	 * which expands, saves and broadcasts PLAYLIST_EXPANDED. Progress shows until that broadcast
	 * or an ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio270241_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Audio270241/playlist_748147_341420_270241";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio270241_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270241_track_files);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270241_track_titles);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270241_track_descriptions);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270241_track_types);
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.FILENAME", "Audio270241_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app748147.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshProgress();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		RepeatMode repeatMode;
		ShuffleMode mode;
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					repeatMode = RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				mode = ShuffleMode.SHUFFLE;
				this.setShuffleMode(mode, null);
				break;
			case R.id.shuffle_mode_off:
				mode = ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(mode, null);
				break;
			case R.id.share:
				String shareText = "";
				// When the service has a track, the share text is its now-playing title, with the
				// item uri appended for remote items. Otherwise the local current item is
				// formatted by buildNowPlayingText, and an empty result falls back to the app
				// name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += item1.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1)
						shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio270241.this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				Audio270241.this.startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				this.savePlaybackState();
				this.expandPlaylist();

				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							this.audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The check marks follow the stored modes: SEQUENTIAL marks shuffle off and any other
		// shuffle mode marks it on, while each repeat mode marks its own entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = this.getShuffleMode();
				int modeResId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem choice = subMenu.findItem(modeResId);
				if (choice != null)
					choice.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = this.getRepeatMode();
				int modeResId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						modeResId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeResId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem choice = subMenu.findItem(modeResId);
				if (choice != null)
					choice.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the request codes that requestSoundPermission passed, one per sound
		// type. The pending fields are cleared afterwards for every code, including codes handed
		// to super.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// the key names here must match the ones onCreate reads back.
		if (showingTrackInfo) {
			String key = "TrackInfoScrollY";
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(key, trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action. BIND_AUTO_CREATE creates the service if it is not running,
		// and the flags prevent a second bind while one is pending.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev341420.app748147.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app748147.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, and onStop sets the
		// fields back to null, so one start and stop cycle registers each receiver once.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev341420.app748147.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev341420.app748147.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev341420.app748147.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev341420.app748147.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev341420.app748147.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev341420.app748147.Audio270241.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		// Shows the inactive state until onServiceConnected refreshes the UI with real data.
		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop() {

		super.onStop();
		// An expandable playlist is saved only when the manager is not already saving or
		// expanding.
		if (this.playlistExpandable && (!Audio270241_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when bound or still binding, then clears both flags so the next onStart binds
		// again.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;

		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);

			this.playlistReceiver = null;
		}
		// The cached views are dropped so they are looked up again after a restart, and any
		// refresh progress is stopped.
		this.trackTitleView = null;

		this.seekBar = null;

		this.stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled, the service reference is dropped and the blinker is
		// stopped before the activity goes away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (blinker != null)
			blinker.stop();
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);

	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the result there is
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Sends the user to the system write-settings screen for this package; the outcome comes back
	 * to onActivityResult as request code 50, with the type and row kept in the pending fields.
	 */
	private void requestWriteSettingsPermission(int i, int j) {
		pendingRingtoneType = i;
		pendingItemIndex = j;
		String prompt = getString(R.string.write_settings_permission_request);
		showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev341420.app748147"));
						Audio270241.this.startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						Audio270241.this.pendingRingtoneType = -1;
						Audio270241.this.pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener () {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio270241.this.pendingRingtoneType = -1;
				Audio270241.this.pendingItemIndex = -1;
			}
		});
	}
}
